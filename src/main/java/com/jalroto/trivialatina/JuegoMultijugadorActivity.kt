/*
 * Runs one player's pass through a multiplayer quiz room. It loads the room by code from
 * SalaManager and shows the room's questions one at a time with shuffled options. Each question is
 * timed by a CountDownTimer whose length comes from the stored difficulty. A tap and a timeout
 * both lead to responderPregunta, which records the result with SalaManager and, two seconds
 * later, advances the index and shows the next question. Once the index passes the last question,
 * the results screen opens with the same room code and player id.
 */
package com.jalroto.trivialatina

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

class JuegoMultijugadorActivity : AppCompatActivity() {

    private lateinit var tvPregunta: TextView
    private lateinit var tvTemporizador: TextView
    private lateinit var tvPreguntaActual: TextView
    private lateinit var btnOpcion1: Button
    private lateinit var btnOpcion2: Button
    private lateinit var btnOpcion3: Button
    private lateinit var btnOpcion4: Button
    private lateinit var progressBarTiempo: ProgressBar

    private lateinit var codigoSala: String
    private lateinit var idJugador: String
    private lateinit var salaManager: SalaManager
    private lateinit var sala: Sala
    private lateinit var prefs: SharedPreferences

    private var preguntaActualIndex = 0
    private var temporizador: CountDownTimer? = null
    private var tiempoPorPregunta = 15
    private var tiempoRestante = 0L
    private var haRespondido = false
    private var inicioPregunta = 0L
    private val handler = Handler()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_juego_multijugador)

        // A missing extra becomes an empty string, so the lateinit fields are always set before
        // use.
        codigoSala = intent.getStringExtra("codigo_sala") ?: ""
        idJugador = intent.getStringExtra("id_jugador") ?: ""
        prefs = getSharedPreferences("ajustes", Context.MODE_PRIVATE)
        salaManager = SalaManager(this)

        configurarVistas()
        // Must run after configurarVistas, because it writes to progressBarTiempo.
        configurarDificultad()
        cargarSalaYEmpezar()
    }

    private fun configurarVistas() {
        tvPregunta = findViewById(R.id.tvPregunta)
        tvTemporizador = findViewById(R.id.tvTemporizador)
        tvPreguntaActual = findViewById(R.id.tvPreguntaActual)
        btnOpcion1 = findViewById(R.id.btnOpcion1)
        btnOpcion2 = findViewById(R.id.btnOpcion2)
        btnOpcion3 = findViewById(R.id.btnOpcion3)
        btnOpcion4 = findViewById(R.id.btnOpcion4)
        progressBarTiempo = findViewById(R.id.progressBarTiempo)
    }

    private fun configurarDificultad() {
        val dificultad = prefs.getString("dificultad", "normal") ?: "normal"
        // Seconds per question. For example, "dificil" gives 6, and any unrecognized stored value
        // falls back to 15.
        tiempoPorPregunta = when (dificultad) {
            "facil" -> 10
            "normal" -> 8
            "dificil" -> 6
            else -> 15
        }
        progressBarTiempo.max = tiempoPorPregunta
        progressBarTiempo.progress = tiempoPorPregunta
    }

    private fun cargarSalaYEmpezar() {
        val salaNullable = salaManager.obtenerSala(codigoSala)
        if (salaNullable == null) {
            Toast.makeText(this, "Sala no encontrada", Toast.LENGTH_SHORT).show()
            finish()
            return
        }
        sala = salaNullable

        // An empty question list ends the activity before any index lookup into sala.preguntas.
        if (sala.preguntas.isEmpty()) {
            Toast.makeText(this, "No hay preguntas disponibles", Toast.LENGTH_SHORT).show()
            finish()
            return
        }

        mostrarPreguntaActual()
    }

    private fun mostrarPreguntaActual() {
        // Reached after the delayed step in responderPregunta increments past the end. With 5
        // questions, index 5 ends the game.
        if (preguntaActualIndex >= sala.preguntas.size) {
            finalizarJuego()
            return
        }

        val pregunta = sala.preguntas[preguntaActualIndex]
        // Clearing the flag lets this question accept one tap or one timeout. inicioPregunta is
        // the start time later passed to registrarRespuesta.
        haRespondido = false
        inicioPregunta = System.currentTimeMillis()

        tvPreguntaActual.text = "Pregunta ${preguntaActualIndex + 1} de ${sala.preguntas.size}"
        tvPregunta.text = pregunta.pregunta
        tvTemporizador.setTextColor(ContextCompat.getColor(this, R.color.white))

        // Options are reshuffled every time a question is shown. The four fixed indexes assume
        // exactly four options.
        val preguntaMezclada = pregunta.mezclarOpciones()
        btnOpcion1.text = preguntaMezclada.opcionesMezcladas[0]
        btnOpcion2.text = preguntaMezclada.opcionesMezcladas[1]
        btnOpcion3.text = preguntaMezclada.opcionesMezcladas[2]
        btnOpcion4.text = preguntaMezclada.opcionesMezcladas[3]

        resetearColoresBotones()
        // Listeners are replaced for each question so taps compare against this question's
        // shuffled correct index.
        configurarListenersOpciones(preguntaMezclada)
        iniciarTemporizador()
    }

    private fun configurarListenersOpciones(preguntaMezclada: PreguntaMezclada) {
        // Ignores taps once an answer is recorded, and maps each button id to its position in
        // opcionesMezcladas.
        val click = View.OnClickListener { view ->
            if (haRespondido) return@OnClickListener

            val indice = when (view.id) {
                R.id.btnOpcion1 -> 0
                R.id.btnOpcion2 -> 1
                R.id.btnOpcion3 -> 2
                R.id.btnOpcion4 -> 3
                else -> -1
            }

            if (indice != -1) {
                val esCorrecta = indice == preguntaMezclada.respuestaCorrectaIndex
                resaltarBotonSeleccionado(view, esCorrecta)
                responderPregunta(esCorrecta)
            }
        }

        btnOpcion1.setOnClickListener(click)
        btnOpcion2.setOnClickListener(click)
        btnOpcion3.setOnClickListener(click)
        btnOpcion4.setOnClickListener(click)
    }

    private fun iniciarTemporizador() {
        temporizador?.cancel()
        // Converted to milliseconds. For example, 8 seconds becomes 8000 ms with one tick per
        // second.
        tiempoRestante = tiempoPorPregunta * 1000L
        progressBarTiempo.max = tiempoPorPregunta
        progressBarTiempo.progress = tiempoPorPregunta
        tvTemporizador.text = "${tiempoPorPregunta}s"

        temporizador = object : CountDownTimer(tiempoRestante, 1000L) {
            override fun onTick(millisUntilFinished: Long) {
                tiempoRestante = millisUntilFinished
                // Integer division floors, so 7999 ms shows "7s". Progress is set in whole seconds
                // to match the bar's max.
                val segundos = millisUntilFinished / 1000
                tvTemporizador.text = "${segundos}s"
                progressBarTiempo.progress = segundos.toInt()

                // The text turns red for the last five seconds. mostrarPreguntaActual sets it back
                // to white for the next question.
                if (segundos <= 5) {
                    tvTemporizador.setTextColor(ContextCompat.getColor(this@JuegoMultijugadorActivity, R.color.boton_rojo))
                }
            }

            override fun onFinish() {
                tvTemporizador.text = "0s"
                progressBarTiempo.progress = 0
                // A timeout counts as a wrong answer, unless a tap was already recorded for this
                // question.
                if (!haRespondido) {
                    responderPregunta(false)
                }
            }
        }.start()
    }

    private fun resaltarBotonSeleccionado(boton: View, esCorrecta: Boolean) {
        val color = if (esCorrecta) R.color.boton_verde else R.color.boton_rojo
        boton.setBackgroundColor(ContextCompat.getColor(this, color))
    }

    private fun responderPregunta(esCorrecta: Boolean) {
        // The flag is set first so that further taps and the timer's onFinish are ignored during
        // the two-second pause.
        haRespondido = true
        temporizador?.cancel()

        salaManager.registrarRespuesta(codigoSala, idJugador, preguntaActualIndex, esCorrecta, inicioPregunta)

        val mensaje = if (esCorrecta) "✅ Correcto! +10 puntos" else "❌ Incorrecto!"
        Toast.makeText(this, mensaje, Toast.LENGTH_SHORT).show()

        // After 2000 ms, advances to the next question. configurarDificultad rereads the time
        // setting so a changed difficulty applies to the next timer.
        handler.postDelayed({
            preguntaActualIndex++
            configurarDificultad()
            mostrarPreguntaActual()
        }, 2000L)
    }

    private fun resetearColoresBotones() {
        val color = ContextCompat.getColor(this, R.color.boton_azul)
        btnOpcion1.setBackgroundColor(color)
        btnOpcion2.setBackgroundColor(color)
        btnOpcion3.setBackgroundColor(color)
        btnOpcion4.setBackgroundColor(color)
    }

    private fun finalizarJuego() {
        // Passes on the room code and player id so the results screen can look up the same room.
        val intent = Intent(this, ResultadosMultijugadorActivity::class.java)
        intent.putExtra("codigo_sala", codigoSala)
        intent.putExtra("id_jugador", idJugador)
        startActivity(intent)
        finish()
    }

    override fun onResume() {
        super.onResume()
        // Rereads the difficulty and refills the bar. A timer that is already running keeps its
        // original length, and its next tick overwrites the progress.
        configurarDificultad()
    }

    /**
     * super is not called, so back only shows a message and the activity stays open during play.
     */
    override fun onBackPressed() {
        Toast.makeText(this, "No puedes salir durante el juego", Toast.LENGTH_SHORT).show()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops the timer and any pending delayed advance, so neither runs after the activity is
        // destroyed.
        temporizador?.cancel()
        handler.removeCallbacksAndMessages(null)
    }
}
