/*
 * Runs a timed multiple-choice quiz that asks the meaning of words, then hands the score to a
 * results screen. onCreate binds the views and click listeners, then starts an asynchronous
 * Retrofit request for questions. If the request fails, is rejected or returns no body, a built-in
 * list of five questions is used instead. Each question flows through mostrarPreguntaActual, which
 * starts a countdown. Either a tap handled in verificarRespuesta (after a 2-second delay on the
 * main-thread handler) or the countdown's onFinish advances preguntaActual and repeats until the
 * list runs out.
 */
package com.jalroto.trivialatina

import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.jalroto.trivialatina.network.RetrofitClient
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.GET

class JuegoVenezolanismosActivity : AppCompatActivity() {

    private lateinit var tvPalabra: TextView
    private lateinit var tvEjemplo: TextView
    private lateinit var tvPuntaje: TextView
    private lateinit var tvProgreso: TextView
    private lateinit var tvTemporizador: TextView
    private lateinit var progressBarTiempo: ProgressBar
    private lateinit var progressBar: ProgressBar

    // Contenedor principal del juego
    private lateinit var containerJuego: View

    /**
     * Questions for this round, replaced whole once the API response or the fallback list arrives;
     * empty until then.
     */
    private var preguntas = listOf<Venezolanismo>()
    /**
     * Zero-based index into preguntas; once it reaches preguntas.size, mostrarPreguntaActual ends
     * the game.
     */
    private var preguntaActual = 0
    /**
     * Grows by 10 per correct answer, so mostrarResultadoFinal derives the hit count as puntaje /
     * 10.
     */
    private var puntaje = 0

    // Opciones de respuesta
    private lateinit var textOpciones: List<TextView>
    private lateinit var btnOpciones: List<LinearLayout>

    private lateinit var btnPausa: Button
    private lateinit var btnSalir: Button

    private var temporizador: CountDownTimer? = null
    private var juegoPausado = false
    /**
     * Milliseconds left on the current question, refreshed on every unpaused tick so a resume
     * restarts the countdown from where it was paused.
     */
    private var tiempoRestante = 10000L // 10 segundos
    /**
     * Set once the current question is answered so togglePausa neither re-enables the options nor
     * restarts the timer during the 2-second delay.
     */
    private var haRespondido = false
    /**
     * Kept so onDestroy can cancel a request still in flight.
     */
    private var llamada: Call<VenezolanismoResponse>? = null
    /**
     * Bound to the main looper so the delayed move to the next question runs on the UI thread;
     * onDestroy clears its pending callbacks.
     */
    private val handler = Handler(Looper.getMainLooper())

    // Interfaz de la API
    private interface VenezolanismoApiService {
        // Relative path resolved against RetrofitClient.BASE_URL in cargarPreguntasDesdeAPI.
        @GET("trivialatina/venezolanismos.json")
        fun getVenezolanismos(): Call<VenezolanismoResponse>
    }

    /**
     * Gson fills this by field name, so the JSON must carry a "preguntas" array.
     */
    private data class VenezolanismoResponse(
        val preguntas: List<Venezolanismo>
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_juego_venezolanismos)

        inicializarVistas()
        configurarBotones()
        cargarPreguntasDesdeAPI()
    }

    private fun inicializarVistas() {
        // Vistas principales
        tvPalabra = findViewById(R.id.tvPalabra)
        tvEjemplo = findViewById(R.id.tvEjemplo)
        tvPuntaje = findViewById(R.id.tvPuntaje)
        tvProgreso = findViewById(R.id.tvProgreso)
        tvTemporizador = findViewById(R.id.tvTemporizador)
        progressBarTiempo = findViewById(R.id.progressBarTiempo)
        progressBar = findViewById(R.id.progressBar)

        // Contenedor del juego
        containerJuego = findViewById(R.id.containerJuego)

        // Inicializar las opciones (4 textos y 4 botones)
        textOpciones = listOf(
            findViewById(R.id.textOpcion1),
            findViewById(R.id.textOpcion2),
            findViewById(R.id.textOpcion3),
            findViewById(R.id.textOpcion4)
        )

        btnOpciones = listOf(
            findViewById(R.id.btnOpcion1),
            findViewById(R.id.btnOpcion2),
            findViewById(R.id.btnOpcion3),
            findViewById(R.id.btnOpcion4)
        )

        btnPausa = findViewById(R.id.btnPausa)
        btnSalir = findViewById(R.id.btnSalir)

        // Estado inicial: mostrar loading
        containerJuego.visibility = View.GONE
        progressBar.visibility = View.VISIBLE
    }

    private fun cargarPreguntasDesdeAPI() {
        // Retrofit.Builder throws IllegalArgumentException for a base URL it rejects; the catch
        // turns any such setup failure into the fallback questions.
        try {
            val retrofit = Retrofit.Builder()
                .baseUrl(RetrofitClient.BASE_URL)
                .addConverterFactory(GsonConverterFactory.create())
                .build()

            val apiService = retrofit.create(VenezolanismoApiService::class.java)

            llamada = apiService.getVenezolanismos()
            llamada?.enqueue(object : Callback<VenezolanismoResponse> {
                override fun onResponse(
                    call: Call<VenezolanismoResponse>,
                    response: Response<VenezolanismoResponse>
                ) {
                    // The container is shown before the branches so the fallback questions are
                    // visible on the error paths too.
                    progressBar.visibility = View.GONE
                    containerJuego.visibility = View.VISIBLE

                    if (response.isSuccessful) {
                        val venezolanismoResponse = response.body()
                        if (venezolanismoResponse != null) {
                            // Keeps at most 10 questions in random order; a shorter list is used
                            // whole, and an empty one goes straight to the final result.
                            preguntas = venezolanismoResponse.preguntas.shuffled().take(10) // Tomar 10 preguntas aleatorias
                            mostrarPreguntaActual()
                        } else {
                            mostrarError("Error al cargar preguntas")
                            cargarPreguntasDeRespaldo()
                        }
                    } else {
                        mostrarError("Error de conexión: ${response.code()}")
                        cargarPreguntasDeRespaldo()
                    }
                }

                override fun onFailure(call: Call<VenezolanismoResponse>, t: Throwable) {
                    // A request cancelled by onDestroy lands here, and returning stops it from
                    // touching the views or loading fallback questions.
                    if (call.isCanceled) return
                    progressBar.visibility = View.GONE
                    containerJuego.visibility = View.VISIBLE
                    mostrarError("Error: ${t.message}")
                    cargarPreguntasDeRespaldo()
                }
            })

        } catch (e: Exception) {
            progressBar.visibility = View.GONE
            containerJuego.visibility = View.VISIBLE
            mostrarError("Error inesperado: ${e.message}")
            cargarPreguntasDeRespaldo()
        }
    }

    private fun cargarPreguntasDeRespaldo() {
        // Each respuestaCorrecta is an index into its own opciones, e.g. "Pana" with 1 points at
        // "Amigo".
        preguntas = listOf(
            Venezolanismo(1, "Chamo", "Joven o muchacho",
                listOf("Adulto", "Joven", "Anciano", "Extranjero"), 1,
                "Saludos", "Ese chamo juega muy bien fútbol"),
            Venezolanismo(2, "Pana", "Amigo o compañero",
                listOf("Enemigo", "Amigo", "Vecino", "Familiar"), 1,
                "Saludos", "Mi pana me ayudó con el proyecto"),
            Venezolanismo(3, "Arrecho", "Algo muy bueno o impresionante",
                listOf("Malo", "Aburrido", "Increíble", "Común"), 2,
                "Adjetivos", "¡Qué arrecho está ese carro!"),
            Venezolanismo(4, "Chevere", "Genial o excelente",
                listOf("Aburrido", "Normal", "Genial", "Triste"), 2,
                "Adjetivos", "La fiesta estuvo bien chevere"),
            Venezolanismo(5, "Boleta", "Vergüenza o situación embarazosa",
                listOf("Alegría", "Vergüenza", "Enojo", "Sorpresa"), 1,
                "Expresiones", "¡Qué boleta me dio cuando tropecé!")
        ).shuffled()
        mostrarPreguntaActual()
    }

    private fun mostrarPreguntaActual() {
        // Each question needs at least four opciones, since the four option views read indexes 0
        // to 3 of the shuffled copy.
        if (preguntaActual < preguntas.size) {
            val venezolanismo = preguntas[preguntaActual]

            // Mostrar la pregunta
            tvPalabra.text = "¿Qué significa '${venezolanismo.palabra}'?"
            tvEjemplo.text = "Ejemplo: ${venezolanismo.ejemplo}"
            // Shown one-based: index 0 of 10 displays "Pregunta 1/10".
            tvProgreso.text = "Pregunta ${preguntaActual + 1}/${preguntas.size}"
            tvPuntaje.text = "Puntos: $puntaje"

            // Mezclar las opciones para que aparezcan en orden aleatorio
            val opcionesMezcladas = venezolanismo.opciones.shuffled()

            // Asignar las 4 opciones a los TextViews correspondientes
            textOpciones.forEachIndexed { index, textView ->
                textView.text = opcionesMezcladas[index]
            }

            // Resetear colores de botones
            haRespondido = false
            // Restores the colors that verificarRespuesta replaced with the correct or incorrect
            // drawables.
            resetearBotones()

            // Iniciar temporizador
            iniciarTemporizador()

        } else {
            mostrarResultadoFinal()
        }
    }

    private fun resetearBotones() {
        // Each option is matched by view id to its own background color.
        btnOpciones.forEach { boton ->
            boton.isEnabled = true
            boton.alpha = 1f

            // Restaurar el drawable original según el color del botón
            when (boton.id) {
                R.id.btnOpcion1 -> boton.setBackgroundResource(R.drawable.boton_moderno_azul)
                R.id.btnOpcion2 -> boton.setBackgroundResource(R.drawable.boton_moderno_verde)
                R.id.btnOpcion3 -> boton.setBackgroundResource(R.drawable.boton_moderno_morado)
                R.id.btnOpcion4 -> boton.setBackgroundResource(R.drawable.boton_moderno_rojo)
            }
        }
    }

    private fun iniciarTemporizador(duracion: Long = 10000L) {
        // Cancels any earlier countdown so only one timer can fire onFinish for a question.
        temporizador?.cancel()
        tiempoRestante = duracion

        // Ticks every 100 ms so the bar moves smoothly.
        temporizador = object : CountDownTimer(duracion, 100) {
            override fun onTick(millisUntilFinished: Long) {
                if (!juegoPausado) {
                    tiempoRestante = millisUntilFinished
                    // Integer division truncates, e.g. 9950 ms shows "9s".
                    val segundos = millisUntilFinished / 1000
                    tvTemporizador.text = "${segundos}s"

                    // Actualizar barra de progreso
                    val progreso = (millisUntilFinished.toFloat() / 10000 * 100).toInt()
                    progressBarTiempo.progress = progreso
                }
            }

            override fun onFinish() {
                if (!juegoPausado) {
                    Toast.makeText(this@JuegoVenezolanismosActivity, "⏰ ¡Tiempo agotado!", Toast.LENGTH_SHORT).show()
                    // An unanswered question earns no points and moves on at once, with no delay.
                    preguntaActual++
                    mostrarPreguntaActual()
                }
            }
        }
        temporizador?.start()
    }

    private fun configurarBotones() {
        // Configurar los listeners para los 4 botones de opciones
        btnOpciones.forEachIndexed { index, boton ->
            boton.setOnClickListener {
                verificarRespuesta(index)
            }
        }

        btnPausa.setOnClickListener {
            togglePausa()
        }

        btnSalir.setOnClickListener {
            mostrarDialogoSalir()
        }
    }

    private fun verificarRespuesta(opcionSeleccionada: Int) {
        // Taps are ignored while paused; togglePausa also disables the options then.
        if (juegoPausado) return

        // Stopping the countdown keeps onFinish from advancing the question a second time.
        temporizador?.cancel()

        // The options were shuffled on screen, so the correct button is found by text. If opciones
        // is ["Enemigo","Amigo","Vecino","Familiar"] with respuestaCorrecta 1 and the screen shows
        // ["Familiar","Vecino","Amigo","Enemigo"], then indiceCorrecto is 2.
        val venezolanismo = preguntas[preguntaActual]

        // Obtener los textos actuales de todos los botones
        val textosBotones = textOpciones.map { it.text.toString() }

        // Encontrar el texto correcto usando el text original
        val textoCorrecto = venezolanismo.opciones[venezolanismo.respuestaCorrecta]

        // Encontrar el índice del botón que tiene el texto correcto
        val indiceCorrecto = textosBotones.indexOf(textoCorrecto)

        // With repeated option texts, indexOf returns the first match.
        if (indiceCorrecto == -1) {
            // Si no se encuentra el texto, hay un error en los datos
            Toast.makeText(this, "❌ Error interno: No se pudo encontrar la respuesta correcta", Toast.LENGTH_SHORT).show()
            // This path skips the delay and scores nothing.
            preguntaActual++
            mostrarPreguntaActual()
            return
        }

        // Deshabilitar botones temporalmente
        btnOpciones.forEach { it.isEnabled = false }
        // Options stay disabled until resetearBotones runs for the next question, which blocks a
        // second tap during the wait.
        haRespondido = true

        if (opcionSeleccionada == indiceCorrecto) {
            // Respuesta correcta
            btnOpciones[opcionSeleccionada].setBackgroundResource(R.drawable.boton_correcto)
            puntaje += 10
            Toast.makeText(this, "✅ ¡Correcto! +10 puntos", Toast.LENGTH_SHORT).show()
        } else {
            // Respuesta incorrecta
            btnOpciones[opcionSeleccionada].setBackgroundResource(R.drawable.boton_incorrecto)

            // Mostrar cuál era la correcta
            btnOpciones[indiceCorrecto].setBackgroundResource(R.drawable.boton_correcto)

            Toast.makeText(this, "❌ Incorrecto. La respuesta era: $textoCorrecto", Toast.LENGTH_LONG).show()
        }

        // Esperar 2 segundos y pasar a la siguiente pregunta
        handler.postDelayed({
            preguntaActual++
            mostrarPreguntaActual()
        }, 2000)
    }

    private fun togglePausa() {
        juegoPausado = !juegoPausado
        // Options are re-enabled only when resuming on a question that is still unanswered.
        btnOpciones.forEach { it.isEnabled = !juegoPausado && !haRespondido }
        btnPausa.text = if (juegoPausado) "▶️ Continuar" else "⏸️ Pausa"

        if (juegoPausado) {
            temporizador?.cancel()
            Toast.makeText(this, "⏸️ Juego en pausa", Toast.LENGTH_SHORT).show()
        } else if (!haRespondido) {
            // Restarts from the saved remaining time rather than the full 10 seconds.
            iniciarTemporizador(tiempoRestante)
        }
    }

    private fun mostrarDialogoSalir() {
        // The negative button only dismisses the dialog, so the game keeps its state.
        AlertDialog.Builder(this)
            .setTitle("Salir del juego")
            .setMessage("¿Estás seguro de que quieres salir? Tu progreso se perderá.")
            .setPositiveButton("Salir") { _, _ -> finish() }
            .setNegativeButton("Continuar", null)
            .show()
    }

    private fun mostrarResultadoFinal() {
        val intent = Intent(this, ResultadoVenezolanismosActivity::class.java)
        intent.putExtra("puntaje", puntaje)
        intent.putExtra("totalPreguntas", preguntas.size)
        // E.g. 70 points yields 7 correct answers.
        intent.putExtra("preguntasCorrectas", puntaje / 10)
        startActivity(intent)
        // Finishing removes the game from the back stack, so going back from the results screen
        // does not return to it.
        finish()
    }

    private fun mostrarError(mensaje: String) {
        Toast.makeText(this, mensaje, Toast.LENGTH_LONG).show()
    }

    /**
     * Back presses go through the confirmation dialog instead of closing the screen directly.
     */
    override fun onBackPressed() {
        mostrarDialogoSalir()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancels the countdown, the pending delayed advance and the network call so none of them
        // reaches this activity after it is destroyed.
        temporizador?.cancel()
        handler.removeCallbacksAndMessages(null)
        llamada?.cancel()
    }
}
