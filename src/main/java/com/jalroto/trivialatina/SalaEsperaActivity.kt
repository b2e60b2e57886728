/*
 * Waiting-room screen for a multiplayer room. It reads the room code, host flag and player id from
 * the launching intent, then polls SalaManager every 2 seconds on the main thread to redraw the
 * status line and player list. A poll that finds no room sends the user to the menu, and one that
 * finds the room in play opens JuegoMultijugadorActivity, as does a successful start by the host.
 * Leaving removes the player through SalaManager before returning to the menu. The polling task is
 * posted in onCreate and removed in onDestroy.
 */
package com.jalroto.trivialatina

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity

class SalaEsperaActivity : AppCompatActivity() {

    private lateinit var tvCodigoSala: TextView
    private lateinit var tvEstadoSala: TextView
    private lateinit var listViewJugadores: ListView
    private lateinit var btnIniciarJuego: Button
    private lateinit var btnCompartirCodigo: Button
    private lateinit var btnAbandonarSala: Button

    private lateinit var salaManager: SalaManager
    /**
     * Both are set in iniciarActualizacionAutomatica, and onDestroy uses them to stop polling.
     */
    private lateinit var handler: Handler
    private lateinit var actualizador: Runnable

    /**
     * Taken only from the intent extra; it sets the start button's visibility and gates
     * iniciarJuego.
     */
    private var esAnfitrion = false
    private lateinit var codigoSala: String
    /**
     * Sent to the game screen and to abandonarSala; without an intent extra a fresh random id is
     * generated.
     */
    private var idJugador = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sala_espera)

        // A missing code becomes an empty string, which is then passed to obtenerSala as is.
        codigoSala = intent.getStringExtra("codigo_sala") ?: ""
        esAnfitrion = intent.getBooleanExtra("es_anfitrion", false)
        idJugador = intent.getStringExtra("id_jugador") ?: generarIdJugador()

        salaManager = SalaManager(this)

        // Views must be bound before polling starts, because each poll writes to them;
        // configurarVistas runs one update itself, and handler.post queues another.
        configurarVistas()
        configurarListeners()
        iniciarActualizacionAutomatica()
    }

    private fun configurarVistas() {
        tvCodigoSala = findViewById(R.id.tvCodigoSala)
        tvEstadoSala = findViewById(R.id.tvEstadoSala)
        listViewJugadores = findViewById(R.id.listViewJugadores)
        btnIniciarJuego = findViewById(R.id.btnIniciarJuego)
        btnCompartirCodigo = findViewById(R.id.btnCompartirCodigo)
        btnAbandonarSala = findViewById(R.id.btnAbandonarSala)

        tvCodigoSala.text = "Código: $codigoSala"
        btnIniciarJuego.visibility = if (esAnfitrion) View.VISIBLE else View.GONE

        actualizarEstadoSala()
    }

    private fun configurarListeners() {
        btnIniciarJuego.setOnClickListener {
            iniciarJuego()
        }

        btnCompartirCodigo.setOnClickListener {
            compartirCodigo()
        }

        btnAbandonarSala.setOnClickListener {
            abandonarSala()
        }
    }

    private fun iniciarActualizacionAutomatica() {
        handler = Handler(Looper.getMainLooper())
        actualizador = object : Runnable {
            override fun run() {
                actualizarEstadoSala()
                // Re-posting itself keeps the loop alive until removeCallbacks runs; each tick
                // calls obtenerSala synchronously on the main thread.
                handler.postDelayed(this, 2000) // Actualizar cada 2 segundos
            }
        }
        handler.post(actualizador)
    }

    private fun actualizarEstadoSala() {
        // Skips ticks after finish() has been called, so navigation is not started twice.
        if (isFinishing) return
        val sala = salaManager.obtenerSala(codigoSala)
        // A room that can no longer be found is treated as closed.
        if (sala == null) {
            Toast.makeText(this, "La sala ha sido cerrada", Toast.LENGTH_SHORT).show()
            irAlMenu()
            return
        }

        tvEstadoSala.text = when (sala.estado) {
            // The 6 is only displayed; nothing here checks the player count against it.
            Sala.EstadoSala.ESPERANDO -> "Esperando jugadores... (${sala.jugadores.size}/6)"
            Sala.EstadoSala.EN_JUEGO -> "Juego en progreso"
            Sala.EstadoSala.FINALIZADA -> "Juego finalizado"
        }

        actualizarListaJugadores(sala.jugadores)

        // Si el juego se inició, ir a la pantalla de juego
        if (sala.estado == Sala.EstadoSala.EN_JUEGO) {
            // Guests reach the game this way, when a poll sees the host's start; the host goes
            // directly from iniciarJuego.
            irAlJuegoMultijugador()
        }
    }

    private fun actualizarListaJugadores(jugadores: List<Jugador>) {
        // A new adapter is built on each poll, so the list is fully rebuilt every 2 seconds.
        val adapter = object : ArrayAdapter<Jugador>(
            this,
            R.layout.item_jugador,
            jugadores
        ) {
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                // Reuses the recycled row when given; otherwise inflates one without attaching it,
                // leaving that to the ListView.
                val view = convertView ?: layoutInflater.inflate(R.layout.item_jugador, parent, false)
                val jugador = getItem(position)!!

                val tvNombre = view.findViewById<TextView>(R.id.tvNombreJugador)
                val tvEstado = view.findViewById<TextView>(R.id.tvEstadoJugador)
                val tvPuntos = view.findViewById<TextView>(R.id.tvPuntosJugador)

                // A crown marks the host; the ready flag picks both the label and its green or
                // orange colour.
                tvNombre.text = if (jugador.esAnfitrion) "👑 ${jugador.nombre}" else jugador.nombre
                tvEstado.text = if (jugador.estaListo) "Listo" else "Esperando"
                tvEstado.setTextColor(resources.getColor(
                    if (jugador.estaListo) R.color.boton_verde else R.color.boton_naranja
                ))
                tvPuntos.text = "${jugador.puntuacion} pts"

                return view
            }
        }

        listViewJugadores.adapter = adapter
    }

    private fun iniciarJuego() {
        // The button is hidden for guests, but the flag is checked here as well.
        if (!esAnfitrion) return

        // If the room is gone the tap does nothing; the next poll handles the redirect.
        val sala = salaManager.obtenerSala(codigoSala) ?: return

        // A host alone in the room gets this toast, and the room stays waiting.
        if (sala.jugadores.size < 2) {
            Toast.makeText(this, "Se necesitan al menos 2 jugadores para empezar", Toast.LENGTH_SHORT).show()
            return
        }

        // Obtener preguntas para el multijugador
        val preguntas = obtenerPreguntasParaMultijugador()

        // Only a successful start moves the host to the game screen.
        if (salaManager.iniciarJuego(codigoSala, preguntas)) {
            Toast.makeText(this, "¡Juego iniciado!", Toast.LENGTH_SHORT).show()
            irAlJuegoMultijugador()
        } else {
            Toast.makeText(this, "Error al iniciar el juego", Toast.LENGTH_SHORT).show()
        }
    }

    private fun obtenerPreguntasParaMultijugador(): List<Pregunta> {
        // Returns the same five hard-coded questions on every call.
        return listOf(
            Pregunta(
                1, "Cultura", "general", "texto",
                "¿Qué país tiene la mayor cantidad de patrimonios de la UNESCO en América Latina?",
                listOf("México", "Brasil", "Perú", "Argentina"), 0, null, null
            ),
            Pregunta(
                2, "Historia", "general", "texto",
                "¿En qué año se firmó la independencia de la mayoría de países latinoamericanos?",
                listOf("1821", "1810", "1830", "1845"), 0, null, null
            ),
            Pregunta(
                3, "Geografía", "general", "texto",
                "¿Cuál es el país más pequeño de América Latina?",
                listOf("Surinam", "Uruguay", "El Salvador", "Panamá"), 2, null, null
            ),
            Pregunta(
                4, "Música", "general", "texto",
                "¿Qué instrumento es característico de la música andina?",
                listOf("Charango", "Maracas", "Guitarra", "Bongó"), 0, null, null
            ),
            Pregunta(
                5, "Deportes", "general", "texto",
                "¿Qué país latinoamericano ha ganado más medallas olímpicas?",
                listOf("Cuba", "Brasil", "Argentina", "México"), 0, null, null
            )
        )
    }

    private fun compartirCodigo() {
        // createChooser lets the user pick any app that accepts this plain-text intent.
        val shareIntent = Intent().apply {
            action = Intent.ACTION_SEND
            type = "text/plain"
            putExtra(Intent.EXTRA_TEXT, "¡Únete a mi sala en Trivia Latina! Código: $codigoSala\n\nDescarga la app y diviertámonos juntos 🎪")
            putExtra(Intent.EXTRA_SUBJECT, "Invitación a Trivia Latina")
        }

        startActivity(Intent.createChooser(shareIntent, "Compartir código de sala"))
    }

    private fun abandonarSala() {
        // The result of leaving is not checked before navigating away.
        salaManager.abandonarSala(codigoSala, idJugador)
        Toast.makeText(this, "Has abandonado la sala", Toast.LENGTH_SHORT).show()
        irAlMenu()
    }

    private fun irAlJuegoMultijugador() {
        val intent = Intent(this, JuegoMultijugadorActivity::class.java).apply {
            putExtra("codigo_sala", codigoSala)
            putExtra("id_jugador", idJugador)
        }
        startActivity(intent)
        // finish() takes the waiting room off the back stack, and onDestroy then stops polling.
        finish()
    }

    private fun irAlMenu() {
        startActivity(Intent(this, MenuPrincipalActivity::class.java))
        finish()
    }

    private fun generarIdJugador(): String {
        // Example: jugador_<current millis>_4821, a timestamp plus a random four-digit suffix.
        return "jugador_${System.currentTimeMillis()}_${(1000..9999).random()}"
    }

    override fun onDestroy() {
        super.onDestroy()
        // Without this, the queued task would keep polling after the activity is gone.
        handler.removeCallbacks(actualizador)
    }

    override fun onBackPressed() {
        // super runs first and finishes the activity; abandonarSala then still removes the player
        // and opens the menu.
        super.onBackPressed()
        abandonarSala()
    }
}
