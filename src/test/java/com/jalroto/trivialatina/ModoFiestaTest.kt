/*
 * Drives party mode through its real activities under Robolectric: a full two-player game from
 * creating the room to the podium, the scoring and back-button rules inside a game, and the room
 * checks (starting alone, bad codes, a full room, playing again, leaving). The activities and the
 * test share room state through SalaManager, so each check compares what a screen shows with what
 * obtenerSala returns for the same code. crearSala and unirse are the host and guest entry points,
 * and every other step starts from the code that crearSala returns.
 */
package com.jalroto.trivialatina

import android.content.Intent
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ModoFiestaTest {

    /**
     * A getter rather than a stored value, so each access builds a new SalaManager over the
     * application and no instance is kept between reads.
     */
    private val salas get() = SalaManager(RuntimeEnvironment.getApplication())

    /**
     * Reads the code from tvCodigoSala after btnCrearSala, so the tests never depend on how codes
     * are generated.
     */
    private fun crearSala(): Pair<ModoFiestaActivity, String> {
        val fiesta = abrir(ModoFiestaActivity::class.java)
        pulsar(fiesta, R.id.btnCrearSala)
        return fiesta to fiesta.findViewById<TextView>(R.id.tvCodigoSala).text.toString()
    }

    /**
     * Returns the activity even when joining fails, so callers can check whether it started
     * anything or clear what it started.
     */
    private fun unirse(codigo: String): ModoFiestaActivity {
        val fiesta = abrir(ModoFiestaActivity::class.java)
        escribir(fiesta, R.id.etCodigoSala, codigo)
        fiesta.findViewById<Button>(R.id.btnUnirseSala).performClick()
        return fiesta
    }

    /**
     * Builds each row with getView and no recycled view and reads tvNombreJugador, so the names
     * come back in adapter order.
     */
    private fun nombres(lista: ListView) = (0 until lista.adapter.count).map {
        lista.adapter.getView(it, null, lista).findViewById<TextView>(R.id.tvNombreJugador).text.toString()
    }

    @Test
    fun unaPartidaEnGrupoTerminaEnElPodio() {
        val (anfitrion, codigo) = crearSala()
        assertTrue(codigo.matches(Regex("\\d{6}")))
        pulsar(anfitrion, R.id.btnIrSalaEspera)
        val espera = abrir(anfitrion, SalaEsperaActivity::class.java)
        assertEquals("Código: $codigo", espera.findViewById<TextView>(R.id.tvCodigoSala).text)

        // El invitado se une con la sala del anfitrión ya abierta, que lo ve en la siguiente actualización
        val invitado = unirse(codigo)
        val esperaInvitado = abrir(invitado, SalaEsperaActivity::class.java)
        // The start button is shown only on the host's waiting room.
        assertFalse(esperaInvitado.findViewById<Button>(R.id.btnIniciarJuego).isShown)
        // The host's waiting room is already open when the guest joins, so the guest appears only
        // after this wait.
        pasar(2000)
        val sala = salas.obtenerSala(codigo)!!
        // jugadores is in join order: index 0 is the host and carries the crown, and index 1 is
        // the guest.
        assertEquals(listOf("👑 ${sala.jugadores[0].nombre}", sala.jugadores[1].nombre), nombres(espera.findViewById(R.id.listViewJugadores)))

        // El anfitrión inicia; la sala abierta del invitado lo lleva a su propio juego
        pulsar(espera, R.id.btnIniciarJuego)
        val juego = abrir(espera, JuegoMultijugadorActivity::class.java)
        // The guest is sent to the game only after this wait, because its waiting room has to
        // notice that the room started.
        pasar(2000)
        val juegoInvitado = abrir(esperaInvitado, JuegoMultijugadorActivity::class.java)
        assertEquals(sala.jugadores[1].id, juegoInvitado.intent.getStringExtra("id_jugador"))

        // Responden por turnos: el anfitrión falla la primera, el invitado las dos primeras
        val preguntas = salas.obtenerSala(codigo)!!.preguntas
        // fallos is how many leading questions each player misses (host 1, guest 2); a miss clicks
        // the option after the right one modulo 4, e.g. respuesta 3 picks option 0.
        preguntas.forEachIndexed { i, pregunta ->
            listOf(juego to 1, juegoInvitado to 2).forEach { (partida, fallos) ->
                assertEquals("Pregunta ${i + 1} de ${preguntas.size}", partida.findViewById<TextView>(R.id.tvPreguntaActual).text)
                val opciones = listOf(R.id.btnOpcion1, R.id.btnOpcion2, R.id.btnOpcion3, R.id.btnOpcion4).map { partida.findViewById<Button>(it) }
                val correcta = pregunta.opciones[pregunta.respuesta]
                // single() also checks that exactly one of the four buttons shows the chosen text.
                opciones.single { it.text == if (i < fallos) pregunta.opciones[(pregunta.respuesta + 1) % 4] else correcta }.performClick()
                assertEquals(if (i < fallos) "❌ Incorrecto!" else "✅ Correcto! +10 puntos", ultimoToast())
            }
            // Both players answer before this wait, which moves both games to the next question.
            pasar(2000)
        }

        val resultados = abrir(juegoInvitado, ResultadosMultijugadorActivity::class.java)
        // Takes the first two scores in join order: host, then guest.
        val (puntosAnfitrion, puntosInvitado) = salas.obtenerSala(codigo)!!.jugadores.map { it.puntuacion }
        // Only lower bounds, because the second test shows a right answer can be worth more than
        // 10 (15 when instant); 40 means at least four answers at 10 each.
        assertTrue(puntosAnfitrion >= 40)
        assertTrue(puntosInvitado >= 30)
        assertEquals("👑 ${sala.jugadores[0].nombre}", resultados.findViewById<TextView>(R.id.tvPrimerNombre).text)
        assertEquals("$puntosAnfitrion pts", resultados.findViewById<TextView>(R.id.tvPrimerPuntos).text)
        assertEquals(sala.jugadores[1].nombre, resultados.findViewById<TextView>(R.id.tvSegundoNombre).text)
        assertEquals("$puntosInvitado pts", resultados.findViewById<TextView>(R.id.tvSegundoPuntos).text)
        // With two players the third podium row, the parent of tvTercerNombre, stays hidden.
        assertFalse((resultados.findViewById<TextView>(R.id.tvTercerNombre).parent as android.view.View).isShown)
        assertEquals(2, resultados.findViewById<ListView>(R.id.listViewClasificacion).adapter.count)
    }

    @Test
    fun enElJuegoAtrasNoSaleYElBonusCuentaDesdeLaPregunta() {
        val (_, codigo) = crearSala()
        // Starts the game straight through SalaManager with the first two questions of the stub
        // bank, without passing through the waiting room.
        val preguntas = Gson().fromJson(File("stubs/quiz-server/trivialatina/preguntas.json").readText(), BancoPreguntas::class.java).preguntas.take(2)
        salas.iniciarJuego(codigo, preguntas)
        // La partida empezó hace un minuto
        val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("SalasPrefs", 0)
        val inicio = salas.obtenerSala(codigo)!!.tiempoInicio
        // Moves tiempoInicio back 60000 ms inside the stored JSON, so the 15 below shows the bonus
        // is counted from when the question appeared and not from the start of the game.
        prefs.edit().putString("salas_activas", prefs.getString("salas_activas", null)!!
            .replace("\"tiempoInicio\":$inicio", "\"tiempoInicio\":${inicio - 60000}")).commit()
        val anfitrion = salas.obtenerSala(codigo)!!.anfitrion
        // controlar is used instead of abrir so the test can drive the lifecycle later through
        // pause, stop and destroy.
        val partida = controlar(JuegoMultijugadorActivity::class.java, Intent().putExtra("codigo_sala", codigo).putExtra("id_jugador", anfitrion))
        val juego = partida.get()

        // Respondida al instante: 10 puntos y el bonus entero
        val correcta = preguntas[0].opciones[preguntas[0].respuesta]
        listOf(R.id.btnOpcion1, R.id.btnOpcion2, R.id.btnOpcion3, R.id.btnOpcion4).map { juego.findViewById<Button>(it) }
            .single { it.text == correcta }.performClick()
        // single() also checks that the host is alone in the room; 15 is 10 points plus the full
        // bonus.
        assertEquals(15, salas.obtenerSala(codigo)!!.jugadores.single().puntuacion)

        juego.onBackPressed()
        assertEquals("No puedes salir durante el juego", ultimoToast())
        assertFalse(juego.isFinishing)

        // Cerrada tras responder, la partida no sigue
        partida.pause().stop().destroy()
        pasar(2000)
        assertEquals("Pregunta 1 de 2", juego.findViewById<TextView>(R.id.tvPreguntaActual).text)
    }

    @Test
    fun lasComprobacionesDeLaSala() {
        val (_, codigo) = crearSala()
        val anfitrionId = salas.obtenerSala(codigo)!!.anfitrion

        // Empezar solo
        fun esperaDelAnfitrion() = abrir(SalaEsperaActivity::class.java, Intent().putExtra("codigo_sala", codigo)
            .putExtra("es_anfitrion", true).putExtra("id_jugador", anfitrionId))
        // With only the host in the room, starting shows a toast and the room stays in ESPERANDO.
        pulsar(esperaDelAnfitrion(), R.id.btnIniciarJuego)
        assertEquals("Se necesitan al menos 2 jugadores para empezar", ultimoToast())
        assertEquals(Sala.EstadoSala.ESPERANDO, salas.obtenerSala(codigo)!!.estado)

        // Códigos cortos o desconocidos
        unirse("12345")
        assertEquals("❌ El código debe tener 6 dígitos", ultimoToast())
        // Any six-digit code other than the single room created here is unknown; 100000 is used
        // only when the room got 999999.
        val desconocido = if (codigo == "999999") "100000" else "999999"
        assertNull(shadowOf(unirse(desconocido)).peekNextStartedActivity())
        assertEquals("❌ Sala no encontrada", ultimoToast())

        // Una sala llena
        repeat(7) { shadowOf(unirse(codigo)).clearNextStartedActivities() }
        val invitados = salas.obtenerSala(codigo)!!.jugadores.drop(1)
        assertEquals(7, invitados.size)
        assertNull(shadowOf(unirse(codigo)).peekNextStartedActivity())
        assertEquals("❌ La sala está llena (máximo 8 jugadores)", ultimoToast())

        // Jugar otra vez: una sala nueva con los mismos jugadores
        val resultados = abrir(ResultadosMultijugadorActivity::class.java,
            Intent().putExtra("codigo_sala", codigo).putExtra("id_jugador", anfitrionId))
        pulsar(resultados, R.id.btnJugarOtraVez)
        // Play again opens a waiting room with a new code and the same player ids in the same
        // order, and the old room is still there.
        val nueva = abrir(resultados, SalaEsperaActivity::class.java).intent.getStringExtra("codigo_sala")!!
        assertTrue(nueva != codigo)
        assertEquals(salas.obtenerSala(codigo)!!.jugadores.map { it.id }, salas.obtenerSala(nueva)!!.jugadores.map { it.id })

        // Quien abandona deja la sala; si era el anfitrión, pasa al siguiente; la sala vacía desaparece
        pulsar(esperaDelAnfitrion(), R.id.btnAbandonarSala)
        assertEquals("Has abandonado la sala", ultimoToast())
        // When the host leaves, the role passes to invitados[0], the first guest who joined.
        assertEquals(invitados[0].id, salas.obtenerSala(codigo)!!.anfitrion)
        invitados.forEach { salas.abandonarSala(codigo, it.id) }
        // The room is removed once its last player leaves.
        assertFalse(salas.salaExiste(codigo))
    }
}
