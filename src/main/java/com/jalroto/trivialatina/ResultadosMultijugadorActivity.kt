/*
 * Shows the final standings of a multiplayer room. onCreate reads the room code and player id from
 * the intent and loads the room through SalaManager. It sorts the players by score and feeds that
 * one list to the podium, the ranking ListView and the achievement update. The fields sala and
 * jugadoresOrdenados are set only by cargarResultados, so later steps depend on it finding the
 * room. The buttons either rebuild a room with the same players and open its waiting screen, or
 * leave the room for the main menu; both finish this screen.
 */
package com.jalroto.trivialatina

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

class ResultadosMultijugadorActivity : AppCompatActivity() {

    private lateinit var tvSubtituloResultados: TextView
    private lateinit var tvPrimerNombre: TextView
    private lateinit var tvPrimerPuntos: TextView
    private lateinit var tvSegundoNombre: TextView
    private lateinit var tvSegundoPuntos: TextView
    private lateinit var tvTercerNombre: TextView
    private lateinit var tvTercerPuntos: TextView
    private lateinit var listViewClasificacion: ListView
    private lateinit var btnJugarOtraVez: Button
    private lateinit var btnVolverMenu: Button

    private lateinit var salaManager: SalaManager
    private lateinit var sala: Sala
    private lateinit var idJugador: String
    private lateinit var codigoSala: String
    /**
     * Copy of sala.jugadores sorted highest score first; index 0 is treated as the winner in the
     * podium, the list and the achievements.
     */
    private lateinit var jugadoresOrdenados: List<Jugador>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_resultados_multijugador)

        // Missing extras fall back to empty strings rather than null, so both lateinit fields are
        // assigned before anything reads them.
        codigoSala = intent.getStringExtra("codigo_sala") ?: ""
        idJugador = intent.getStringExtra("id_jugador") ?: ""

        salaManager = SalaManager(this)

        // Views must be bound before cargarResultados writes into them, and the listeners are
        // attached last.
        configurarVistas()
        cargarResultados()
        configurarListeners()
    }

    private fun configurarVistas() {
        tvSubtituloResultados = findViewById(R.id.tvSubtituloResultados)
        tvPrimerNombre = findViewById(R.id.tvPrimerNombre)
        tvPrimerPuntos = findViewById(R.id.tvPrimerPuntos)
        tvSegundoNombre = findViewById(R.id.tvSegundoNombre)
        tvSegundoPuntos = findViewById(R.id.tvSegundoPuntos)
        tvTercerNombre = findViewById(R.id.tvTercerNombre)
        tvTercerPuntos = findViewById(R.id.tvTercerPuntos)
        listViewClasificacion = findViewById(R.id.listViewClasificacion)
        btnJugarOtraVez = findViewById(R.id.btnJugarOtraVez)
        btnVolverMenu = findViewById(R.id.btnVolverMenu)
    }

    private fun cargarResultados() {
        val salaEncontrada = salaManager.obtenerSala(codigoSala)
        // Without a room there is nothing to rank; the return keeps the podium, list and
        // achievement code from running on an unset sala.
        if (salaEncontrada == null) {
            Toast.makeText(this, "Sala no encontrada", Toast.LENGTH_SHORT).show()
            finish()
            return
        }

        // sortedByDescending is stable, so tied players keep their order from sala.jugadores:
        // scores 10, 30a, 30b become 30a, 30b, 10, and 30a takes the gold and the win.
        sala = salaEncontrada

        // Ordenar jugadores por puntuación
        jugadoresOrdenados = sala.jugadores.sortedByDescending { it.puntuacion }

        // Mostrar podio
        mostrarPodio()

        // Mostrar clasificación completa
        mostrarClasificacionCompleta()

        // Actualizar logros del jugador actual
        actualizarLogros()
    }

    /**
     * Fills up to three podium slots from the sorted list; with no players the first slot keeps
     * whatever the layout shows. Unused slots are hidden by setting the parent of their name view
     * to GONE, which requires that parent to be a LinearLayout.
     */
    private fun mostrarPodio() {
        // Primer lugar
        if (jugadoresOrdenados.size >= 1) {
            val primero = jugadoresOrdenados[0]
            // The crown for the host is added only in the first slot; second and third show plain
            // names.
            tvPrimerNombre.text = if (primero.esAnfitrion) "👑 ${primero.nombre}" else primero.nombre
            tvPrimerPuntos.text = "${primero.puntuacion} pts"
        }

        // Segundo lugar
        if (jugadoresOrdenados.size >= 2) {
            val segundo = jugadoresOrdenados[1]
            tvSegundoNombre.text = segundo.nombre
            tvSegundoPuntos.text = "${segundo.puntuacion} pts"
        }

        // Tercer lugar (si hay al menos 3 jugadores)
        if (jugadoresOrdenados.size >= 3) {
            val tercero = jugadoresOrdenados[2]
            tvTercerNombre.text = tercero.nombre
            tvTercerPuntos.text = "${tercero.puntuacion} pts"
        } else {
            // Ocultar layout del tercer lugar si hay menos de 3 jugadores
            (tvTercerNombre.parent as LinearLayout).visibility = View.GONE
        }

        // Si solo hay 1 jugador, ocultar layout del segundo
        if (jugadoresOrdenados.size < 2) {
            (tvSegundoNombre.parent as LinearLayout).visibility = View.GONE
        }
    }

    private fun mostrarClasificacionCompleta() {
        // One row per sorted player, with the rank taken from the row position.
        val adapter = object : ArrayAdapter<Jugador>(this, R.layout.item_jugador, jugadoresOrdenados) {
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                // Rows are recycled through convertView, so every text, colour and background is
                // rewritten on each call.
                val view = convertView ?: layoutInflater.inflate(R.layout.item_jugador, parent, false)
                val jugador = getItem(position)!!

                val tvNombre = view.findViewById<TextView>(R.id.tvNombreJugador)
                val tvEstado = view.findViewById<TextView>(R.id.tvEstadoJugador)
                val tvPuntos = view.findViewById<TextView>(R.id.tvPuntosJugador)

                // Medalla según posición
                val medalla = when (position + 1) {
                    1 -> "🥇 "
                    2 -> "🥈 "
                    3 -> "🥉 "
                    else -> "${position + 1}. "
                }

                // Nombre con medalla
                tvNombre.text = medalla + (if (jugador.esAnfitrion) "👑 " else "") + jugador.nombre

                // Estado
                tvEstado.text = when (position + 1) {
                    1 -> "¡Campeón!"
                    2, 3 -> "¡Podio!"
                    else -> "Participante"
                }

                // Puntos
                tvPuntos.text = "${jugador.puntuacion} pts"

                // Destacar al jugador actual
                if (jugador.id == idJugador) {
                    view.setBackgroundColor(resources.getColor(R.color.boton_azul))
                    tvNombre.setTextColor(resources.getColor(R.color.blanco))
                } else {
                    view.background = null
                    tvNombre.setTextColor(tvPuntos.textColors)
                }

                return view
            }
        }

        listViewClasificacion.adapter = adapter
    }

    /**
     * Only the current player's progress is updated, and nothing happens if idJugador is not among
     * the room's players.
     */
    private fun actualizarLogros() {
        val logrosManager = LogrosManager(this)

        // Encontrar al jugador actual
        val jugadorActual = jugadoresOrdenados.find { it.id == idJugador }

        if (jugadorActual != null) {
            // Si el jugador actual es el ganador, actualizar racha de victorias
            if (jugadoresOrdenados.indexOf(jugadorActual) == 0) {
                logrosManager.actualizarProgreso(Logro.TipoLogro.RACHA_VICTORIAS)
            }

            // Actualizar preguntas correctas
            logrosManager.actualizarProgreso(Logro.TipoLogro.PREGUNTAS_CORRECTAS)
        }
    }

    private fun configurarListeners() {
        btnJugarOtraVez.setOnClickListener {
            jugarOtraVez()
        }

        btnVolverMenu.setOnClickListener {
            volverAlMenu()
        }
    }

    private fun jugarOtraVez() {
        // Crear nueva sala con los mismos jugadores
        val anfitrion = sala.jugadores.find { it.esAnfitrion } ?: sala.jugadores.first()
        val nuevaSala = salaManager.crearSala(anfitrion)

        // Unir a todos los jugadores
        for (jugador in sala.jugadores) {
            if (jugador.id != anfitrion.id) {
                salaManager.unirseASala(nuevaSala.codigo, jugador)
            }
        }

        // Ir a la sala de espera
        val intent = Intent(this, SalaEsperaActivity::class.java)
        intent.putExtra("codigo_sala", nuevaSala.codigo)
        // The flag is computed for the current player, who may or may not be the host of the new
        // room.
        intent.putExtra("es_anfitrion", idJugador == anfitrion.id)
        intent.putExtra("id_jugador", idJugador)
        startActivity(intent)
        // Finishing removes the results screen, so going back from the waiting room does not
        // return here.
        finish()
    }

    private fun volverAlMenu() {
        // Abandonar sala
        salaManager.abandonarSala(codigoSala, idJugador)

        val intent = Intent(this, MenuPrincipalActivity::class.java)
        startActivity(intent)
        finish()
    }

    override fun onBackPressed() {
        // The default back handling runs first, then the player leaves the room and the menu is
        // opened.
        super.onBackPressed()
        volverAlMenu()
    }
}
