/*
 * Runs one timed single-player quiz round. On creation it reads the chosen country and the saved
 * settings, then fetches a question bank with Retrofit, filters and shuffles it, and falls back to
 * three built-in questions if the request fails or returns an error status. Each question fills up
 * to four option buttons and starts a countdown. A tap or the countdown running out marks the
 * question answered, shows the correct option, and after a delay either moves to the next question
 * or ends the round. The click listeners, timer callbacks and delayed posts all share
 * haRespondido, indiceActual and totalPreguntasMostradas, and onDestroy cancels every pending
 * timer, post and request.
 */
package com.jalroto.trivialatina

import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.util.Log
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.jalroto.trivialatina.network.RetrofitClient
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class MainActivity : AppCompatActivity() {

    private lateinit var prefs: SharedPreferences
    private lateinit var soundManager: SoundManager

    private lateinit var logrosManager: LogrosManager
    private lateinit var tvPregunta: TextView
    private lateinit var tvTemporizador: TextView
    private lateinit var tvPreguntaActual: TextView
    private lateinit var progressBarTiempo: ProgressBar
    private lateinit var opcionLayouts: List<LinearLayout>
    private lateinit var opcionTexts: List<TextView>
    private lateinit var preguntas: List<Pregunta>
    private lateinit var preguntasMezcladas: List<PreguntaMezclada>

    /**
     * Position in preguntasMezcladas. It goes back to 0 when it passes the end, so a round longer
     * than the list repeats questions: with the 3 fallback questions and 5 per round, the order is
     * 0, 1, 2, 0, 1.
     */
    private var indiceActual = 0
    private var puntuacion = 0
    /**
     * The default of 5 is replaced from preferences once questions load. It is the end-of-round
     * threshold and also the divisor for the final percentage.
     */
    private var totalPreguntasPorRonda = 5
    private var paisSeleccionado: String = "general"

    private var temporizador: CountDownTimer? = null
    private var tiempoPorPregunta = 15
    /**
     * Keeps each question from being answered twice: the click listeners ignore taps while it is
     * true, and the timer's onFinish skips its automatic answer.
     */
    private var haRespondido = false
    private var tiempoInicio: Long = 0 // Para calcular tiempo jugado
    /**
     * Counts questions that were answered or timed out. The round ends on this count rather than
     * on indiceActual, because that index wraps around.
     */
    private var totalPreguntasMostradas = 0
    /**
     * Posts run on the main thread, so the delayed advance callbacks can touch views directly.
     * onDestroy clears all of them so none fires after the screen is gone.
     */
    private val handler = Handler()
    /**
     * Kept so onDestroy can cancel the request in flight.
     */
    private var llamada: Call<BancoPreguntas>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        Log.d(TAG, "=== onCreate() Juego Individual ===")

        // Obtener qué país se seleccionó
        paisSeleccionado = intent.getStringExtra("pais") ?: "general"

        // Inicializar SharedPreferences y soundManager
        prefs = getSharedPreferences("ajustes", MODE_PRIVATE)
        soundManager = SoundManager(this)
        // Sound settings are loaded from the same preferences before any sound plays.
        soundManager.initialize(prefs)
        logrosManager = LogrosManager(this)
        // Start time used to work out the whole minutes played, both in finalizarJuego and in
        // onBackPressed.
        tiempoInicio = System.currentTimeMillis()

        // Configurar vistas
        configurarVistas()
        // Must run after configurarVistas, because it writes to progressBarTiempo, which is only
        // assigned there.
        configurarDificultad()

        // Cargar las preguntas
        val retrofit = Retrofit.Builder()
            .baseUrl(RetrofitClient.BASE_URL)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
        val apiService = retrofit.create(ApiService::class.java)
        val call = apiService.getPreguntas()
        llamada = call
        // Retrofit on Android delivers these callbacks on the main thread, so they update views
        // and start the timer without switching threads.
        call.enqueue(object : Callback<BancoPreguntas> {
            override fun onResponse(
                call: Call<BancoPreguntas>,
                response: Response<BancoPreguntas>
            ) {
                if (response.isSuccessful) {
                    // Obtener el objeto BancoPreguntas y acceder a su lista de preguntas
                    val bancoPreguntas = response.body()
                    bancoPreguntas?.let {
                        // Filtrar las preguntas por país
                        preguntas = filtrarPreguntasPorPais(it.preguntas)
                        // Order matters: preguntasMezcladas must exist before mostrarPregunta
                        // indexes it. Listeners are attached last, so no tap can reach
                        // verificarRespuesta before any question exists.
                        preguntasMezcladas = mezclarOpcionesDePreguntas(preguntas)
                        configurarNumeroPreguntas()
                        mostrarPregunta()
                        configurarListenersBotones()
                    }
                } else {
                    Log.e(TAG, "Error en respuesta: ${response.code()}")
                    Toast.makeText(this@MainActivity, "Error al cargar preguntas", Toast.LENGTH_LONG).show()
                    // Cargar preguntas de respaldo
                    cargarPreguntasDeRespaldo()
                }
            }

            override fun onFailure(call: Call<BancoPreguntas>, error: Throwable) {
                // A cancel from onDestroy also arrives here. Returning early avoids showing a
                // toast and loading fallback questions on a closed screen.
                if (call.isCanceled) return
                Log.e(TAG, "Error en conexión: ${error.message}")
                Toast.makeText(this@MainActivity, "Error: ${error.message}", Toast.LENGTH_LONG).show()
                // Cargar preguntas de respaldo
                cargarPreguntasDeRespaldo()
            }
        })
    }

    private fun configurarVistas() {
        Log.d(TAG, "Configurando vistas...")

        tvPregunta = findViewById(R.id.tvPregunta)
        tvTemporizador = findViewById(R.id.tvTemporizador)
        tvPreguntaActual = findViewById(R.id.tvPreguntaActual)
        progressBarTiempo = findViewById(R.id.progressBarTiempo)

        opcionLayouts = listOf(
            findViewById<LinearLayout>(R.id.btnOpcion1),
            findViewById<LinearLayout>(R.id.btnOpcion2),
            findViewById<LinearLayout>(R.id.btnOpcion3),
            findViewById<LinearLayout>(R.id.btnOpcion4)
        )

        opcionTexts = listOf(
            findViewById<TextView>(R.id.textOpcion1),
            findViewById<TextView>(R.id.textOpcion2),
            findViewById<TextView>(R.id.textOpcion3),
            findViewById<TextView>(R.id.textOpcion4)
        )

        Log.d(TAG, "Vistas configuradas correctamente")
    }

    private fun configurarDificultad() {
        val dificultad = prefs.getString("dificultad", "normal") ?: "normal"

        // Seconds allowed per question. For example, "dificil" gives 6 s, and any unrecognised
        // value falls back to 15 s.
        tiempoPorPregunta = when (dificultad) {
            "facil" -> 10
            "normal" -> 8
            "dificil" -> 6
            else -> 15
        }

        Log.d(TAG, "Dificultad: $dificultad -> Tiempo: $tiempoPorPregunta segundos")

        // Configurar ProgressBar para el tiempo
        progressBarTiempo.max = tiempoPorPregunta
        // Starts the bar full. The timer ticks then count it down toward 0.
        progressBarTiempo.progress = tiempoPorPregunta
    }

    private fun configurarNumeroPreguntas() {
        totalPreguntasPorRonda = prefs.getInt("preguntasPorRonda", 5)
        Log.d(TAG, "Preguntas por ronda: $totalPreguntasPorRonda")
    }

    /**
     * "general" keeps every question. Any other country keeps only exact, case-sensitive matches
     * on pais. Both branches shuffle, so the question order changes every game.
     */
    private fun filtrarPreguntasPorPais(todasPreguntas: List<Pregunta>): List<Pregunta> {
        return if (paisSeleccionado == "general") {
            todasPreguntas.shuffled()
        } else {
            todasPreguntas.filter { it.pais == paisSeleccionado }.shuffled()
        }
    }

    private fun mezclarOpcionesDePreguntas(preguntas: List<Pregunta>): List<PreguntaMezclada> {
        // Each question becomes a PreguntaMezclada, and its respuestaCorrectaIndex is what a
        // tapped button index is compared against.
        return preguntas.map { it.mezclarOpciones() }
    }

    private fun configurarListenersBotones() {
        // The button's position in opcionLayouts is passed as the chosen answer. That list must
        // therefore stay in the same order as opcionTexts and the shuffled options.
        opcionLayouts.forEachIndexed { index, layout ->
            layout.setOnClickListener {
                if (!haRespondido) {
                    soundManager.playButtonClick()
                    verificarRespuesta(index)
                }
            }
        }
    }

    private fun verificarRespuesta(opcionSeleccionada: Int) {
        Log.d(TAG, "Verificando respuesta: $opcionSeleccionada")
        // The flag is set and the timer cancelled before scoring, so onFinish cannot also
        // auto-answer and advance this same question.
        haRespondido = true
        temporizador?.cancel()

        val preguntaActual = preguntasMezcladas[indiceActual]
        val esCorrecta = opcionSeleccionada == preguntaActual.respuestaCorrectaIndex

        if (esCorrecta) {
            soundManager.playCorrectSound()
            Toast.makeText(this, "✅ Correcto!", Toast.LENGTH_SHORT).show()
            puntuacion++

            // Actualizar logros
            logrosManager.actualizarProgreso(Logro.TipoLogro.PREGUNTAS_CORRECTAS)
            actualizarLogroPorCategoria(preguntaActual.preguntaOriginal.categoria)

            resaltarBotonSeleccionado(opcionSeleccionada, true)
        } else {
            soundManager.playIncorrectSound()
            Toast.makeText(this, "❌ Incorrecto!", Toast.LENGTH_SHORT).show()
            resaltarBotonSeleccionado(opcionSeleccionada, false)
            // Mostrar cuál era la respuesta correcta
            resaltarBotonSeleccionado(preguntaActual.respuestaCorrectaIndex, true)
        }

        // Counted before the 2 s delay, so the delayed check sees this question. With 5 per round,
        // the fifth answer makes the count 5, and finalizarJuego runs instead of
        // siguientePregunta.
        totalPreguntasMostradas++

        // Esperar antes de pasar a la siguiente pregunta
        handler.postDelayed({
            if (totalPreguntasMostradas >= totalPreguntasPorRonda) {
                finalizarJuego()
            } else {
                siguientePregunta()
            }
        }, 2000)
    }

    private fun resaltarBotonSeleccionado(opcionIndex: Int, esCorrecta: Boolean) {
        val recurso = if (esCorrecta) {
            R.drawable.boton_moderno_verde
        } else {
            R.drawable.boton_moderno_rojo
        }
        opcionLayouts[opcionIndex].setBackgroundResource(recurso)
    }

    private fun actualizarLogroPorCategoria(categoria: String) {
        logrosManager.actualizarProgreso(Logro.TipoLogro.PREGUNTAS_CORRECTAS)
    }

    private fun mostrarPregunta() {
        Log.d(TAG, "=== mostrarPregunta() ===")
        Log.d(TAG, "Índice actual: $indiceActual")

        // Wraps the index so a round longer than the list reuses questions instead of going out of
        // bounds.
        if (indiceActual >= preguntasMezcladas.size) {
            Log.d(TAG, "Reiniciando índice de preguntas")
            indiceActual = 0
        }

        // Cleared before the options are shown and the timer starts, so taps on the new question
        // are accepted again.
        haRespondido = false

        val preguntaActual = preguntasMezcladas[indiceActual]

        // Actualizar números
        val numeroPregunta = "Pregunta ${totalPreguntasMostradas + 1} de $totalPreguntasPorRonda"
        tvPreguntaActual.text = numeroPregunta

        // Actualizar pregunta
        tvPregunta.text = preguntaActual.preguntaOriginal.pregunta

        // Resetear color del temporizador
        tvTemporizador.setTextColor(ContextCompat.getColor(this, R.color.white))

        // Actualizar opciones
        opcionTexts.forEachIndexed { index, textView ->
            if (index < preguntaActual.opcionesMezcladas.size) {
                // Only slots with a matching option are updated. With fewer than four options, the
                // extra buttons keep their previous text and background.
                textView.text = preguntaActual.opcionesMezcladas[index]

                // Resetear colores de los botones
                val recurso = when(index) {
                    0 -> R.drawable.boton_moderno_azul
                    1 -> R.drawable.boton_moderno_verde
                    2 -> R.drawable.boton_moderno_morado
                    3 -> R.drawable.boton_moderno_rojo
                    else -> R.drawable.boton_moderno_azul
                }
                // Restores each button's colour after the green or red highlight from the previous
                // question.
                opcionLayouts[index].setBackgroundResource(recurso)
            }
        }

        // Iniciar temporizador
        iniciarTemporizador()

        Log.d(TAG, "=== FIN mostrarPregunta() ===")
    }

    private fun iniciarTemporizador() {
        Log.d(TAG, "Iniciando temporizador: $tiempoPorPregunta segundos")
        // Stops any earlier countdown so two timers never run at once.
        temporizador?.cancel()

        progressBarTiempo.max = tiempoPorPregunta
        progressBarTiempo.progress = tiempoPorPregunta
        tvTemporizador.text = "${tiempoPorPregunta}s"

        // Total length in milliseconds, with one tick per second. For example, 8 s gives 8000 ms.
        temporizador = object : CountDownTimer(tiempoPorPregunta * 1000L, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                // Integer division rounds down, so 7.9 s remaining shows as "7s".
                val segundosRestantes = millisUntilFinished / 1000
                tvTemporizador.text = "${segundosRestantes}s"
                progressBarTiempo.progress = segundosRestantes.toInt()

                // Cambiar color cuando queden pocos segundos
                if (segundosRestantes <= 5) {
                    tvTemporizador.setTextColor(ContextCompat.getColor(this@MainActivity, R.color.boton_rojo))
                }

                Log.d(TAG, "Temporizador tick - segundos: $segundosRestantes")
            }

            override fun onFinish() {
                tvTemporizador.text = "0s"
                progressBarTiempo.progress = 0
                Log.d(TAG, "Temporizador finalizado")
                // Runs only if no tap has already answered this question.
                if (!haRespondido) {
                    // Tiempo agotado
                    haRespondido = true
                    Log.d(TAG, "Tiempo agotado, respondiendo automáticamente")
                    soundManager.playIncorrectSound()
                    val preguntaActual = preguntasMezcladas[indiceActual]
                    // On a timeout only the correct option is highlighted, and nothing is marked
                    // as the player's choice.
                    resaltarBotonSeleccionado(preguntaActual.respuestaCorrectaIndex, true)

                    // Pasar a siguiente pregunta después de mostrar la respuesta correcta
                    handler.postDelayed({
                        // Unlike the tap path, the count goes up inside the 1 s delayed block. The
                        // end-of-round check therefore happens after the delay.
                        totalPreguntasMostradas++
                        if (totalPreguntasMostradas >= totalPreguntasPorRonda) {
                            finalizarJuego()
                        } else {
                            siguientePregunta()
                        }
                    }, 1000)
                }
            }
        }
        temporizador?.start()
        Log.d(TAG, "Temporizador iniciado correctamente")
    }

    private fun siguientePregunta() {
        Log.d(TAG, "Pasando a siguiente pregunta...")
        indiceActual++
        configurarDificultad() // Actualizar tiempo según dificultad
        mostrarPregunta()
    }

    private fun finalizarJuego() {
        Log.d(TAG, "Finalizando juego...")

        // Actualizar tiempo jugado
        val tiempoTotal = (System.currentTimeMillis() - tiempoInicio) / 1000 / 60 // en minutos
        if (tiempoTotal > 0) {
            logrosManager.actualizarProgreso(Logro.TipoLogro.TIEMPO_JUGADO, tiempoTotal.toInt())
        }

        // Actualizar victorias si la puntuación es alta
        val porcentajeAcierto = (puntuacion * 100) / totalPreguntasPorRonda
        if (porcentajeAcierto >= 70) {
            soundManager.playVictorySound()
            logrosManager.actualizarProgreso(Logro.TipoLogro.RACHA_VICTORIAS)
        } else {
            soundManager.playGameOverSound()
        }



        // The results screen receives both the score and the round size, so it can show them as a
        // fraction.
        val intent = Intent(this, ResultadosActivity::class.java).apply {
            putExtra("puntuacion", puntuacion)
            putExtra("totalPreguntas", totalPreguntasPorRonda)
        }
        startActivity(intent)
        // Closes the quiz so going back from the results screen does not return to a finished
        // round.
        finish()
    }

    // Función de respaldo si falla la API
    private fun cargarPreguntasDeRespaldo() {
        Log.d(TAG, "Cargando preguntas de respaldo...")

        // These questions skip filtrarPreguntasPorPais, so all three are used whatever country was
        // chosen, and they stay in this order.
        preguntas = listOf(
            Pregunta(
                id = 1,
                categoria = "Cultura México",
                pais = "méxico",
                tipo = "texto",
                pregunta = "¿Cuál es la capital de México?",
                opciones = listOf("Monterrey", "Guadalajara", "Ciudad de México", "Puebla"),
                respuesta = 2,
                imagen = null, audio = null
            ),
            Pregunta(
                id = 2,
                categoria = "Historia Latina",
                pais = "general",
                tipo = "texto",
                pregunta = "¿En qué año llegó Colón a América?",
                opciones = listOf("1500", "1510", "1492", "1485"),
                respuesta = 2,
                imagen = null, audio = null
            ),
            Pregunta(
                id = 3,
                categoria = "Geografía",
                pais = "general",
                tipo = "texto",
                pregunta = "¿Cuál es el río más largo de América Latina?",
                opciones = listOf("Río de la Plata", "Orinoco", "Amazonas", "Paraná"),
                respuesta = 2,
                imagen = null, audio = null
            )
        )

        // Same order as on the success path: options are shuffled before mostrarPregunta reads
        // them, and listeners are attached last.
        preguntasMezcladas = mezclarOpcionesDePreguntas(preguntas)
        configurarNumeroPreguntas()
        mostrarPregunta()
        configurarListenersBotones()
    }

    override fun onResume() {
        super.onResume()
        Log.d(TAG, "onResume() - Verificando ajustes...")
        // Actualizar configuración por si cambió
        configurarDificultad()
        soundManager.updateSettings()
    }

    override fun onBackPressed() {
        // Minutes played are recorded before leaving, then the menu is opened. CLEAR_TOP with
        // SINGLE_TOP reuses a menu instance that is already in the back stack.
        super.onBackPressed()
        Log.d(TAG, "onBackPressed() - Guardando progreso...")

        // Actualizar tiempo jugado antes de salir
        val tiempoTotal = (System.currentTimeMillis() - tiempoInicio) / 1000 / 60
        if (tiempoTotal > 0) {
            logrosManager.actualizarProgreso(Logro.TipoLogro.TIEMPO_JUGADO, tiempoTotal.toInt())
        }

        val intent = Intent(this, MenuPrincipalActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        startActivity(intent)
        finish()
    }

    override fun onDestroy() {
        super.onDestroy()
        Log.d(TAG, "onDestroy() - Liberando recursos...")
        temporizador?.cancel()
        // A null token removes every pending delayed advance, so neither finalizarJuego nor
        // siguientePregunta runs after the screen is destroyed.
        handler.removeCallbacksAndMessages(null)
        // Cancelling the request triggers onFailure, which returns early because the call is now
        // cancelled.
        llamada?.cancel()
        soundManager.release()
    }

    companion object {
        private const val TAG = "JuegoIndividual"
    }
}
