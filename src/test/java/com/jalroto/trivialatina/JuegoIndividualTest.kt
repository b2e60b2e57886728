/*
 * Tests a solo game in MainActivity against the quiz-server stub, which is started before each
 * test and shut down after it. Each shown question is looked up in the same preguntas.json the
 * stub serves, parsed with Gson into BancoPreguntas, so the test finds the correct option in
 * whatever order the buttons list them. esperarHasta waits for the network load without moving the
 * clock, while pasar advances the main looper's clock to drive the answer delay and the countdown.
 * The cases are a full five-question round ending in results, the timeout path, fallback questions
 * with no server, and the results screen's buttons.
 */
package com.jalroto.trivialatina

import android.content.Intent
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import com.google.gson.Gson
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class JuegoIndividualTest {

    private lateinit var servidor: MockWebServer
    /**
     * Read from the directory the stub serves, so the expected answers always match the served
     * data.
     */
    private val banco = Gson().fromJson(File("stubs/quiz-server/trivialatina/preguntas.json").readText(), BancoPreguntas::class.java)

    @Before
    fun iniciarServidor() {
        servidor = servidorQuiz()
    }

    @After
    fun pararServidor() = servidor.shutdown()

    private val opciones = listOf(R.id.btnOpcion1, R.id.btnOpcion2, R.id.btnOpcion3, R.id.btnOpcion4)
    private val textosOpcion = listOf(R.id.textOpcion1, R.id.textOpcion2, R.id.textOpcion3, R.id.textOpcion4)

    /**
     * Option backgrounds are GradientDrawables; their solid color shows the green or red marking
     * after an answer.
     */
    private fun colorDeFondo(vista: View) = (vista.background as GradientDrawable).color!!.defaultColor

    @Test
    fun unaPartidaDeUnPaisTerminaEnLosResultados() {
        // The "pais" extra limits the round to that country, which each round then checks.
        val juego = abrir(MainActivity::class.java, Intent().putExtra("pais", "méxico"))
        val tvPregunta = juego.findViewById<TextView>(R.id.tvPregunta)
        esperarHasta { tvPregunta.text.isNotEmpty() }

        repeat(5) { ronda ->
            assertEquals("Pregunta ${ronda + 1} de 5", juego.findViewById<TextView>(R.id.tvPreguntaActual).text)
            // With no saved difficulty the timer runs 8 seconds.
            assertEquals(8, juego.findViewById<ProgressBar>(R.id.progressBarTiempo).max)
            // single fails unless the shown text matches exactly one bank question.
            val pregunta = banco.preguntas.single { it.pregunta == tvPregunta.text }
            assertEquals("méxico", pregunta.pais)
            val mostradas = textosOpcion.map { juego.findViewById<TextView>(it).text.toString() }
            assertEquals(pregunta.opciones.sorted(), mostradas.sorted())
            // opciones[respuesta] is the correct text; its position among the shown texts gives
            // the button to press.
            val correcta = mostradas.indexOf(pregunta.opciones[pregunta.respuesta])
            // Only the second round answers wrong, pressing the next button and wrapping mod 4
            // (correct 3 picks 0), so the final score is 4 of 5.
            val elegida = if (ronda == 1) (correcta + 1) % 4 else correcta
            juego.findViewById<View>(opciones[elegida]).performClick()

            assertEquals(if (ronda == 1) "❌ Incorrecto!" else "✅ Correcto!", ultimoToast())
            assertEquals(juego.getColor(R.color.boton_verde), colorDeFondo(juego.findViewById(opciones[correcta])))
            if (ronda == 1) assertEquals(juego.getColor(R.color.boton_rojo), colorDeFondo(juego.findViewById(opciones[elegida])))
            // Advances the clock far enough for the game to move on to the next question, or to
            // results after the fifth.
            pasar(2000)
        }

        // abrir throws unless ResultadosActivity was started.
        val resultados = abrir(juego, ResultadosActivity::class.java)
        assertEquals("4 de 5", resultados.findViewById<TextView>(R.id.tvPuntuacionActual).text)
        assertEquals("¡Excelente!", resultados.findViewById<TextView>(R.id.tvMensaje).text)
        // A fresh environment has no stored record, so 4 counts as new and is saved as
        // record_global in TriviaPrefs.
        assertEquals("¡Nuevo récord: 4! 🎉", resultados.findViewById<TextView>(R.id.tvRecord).text)
        assertEquals(4, resultados.getSharedPreferences("TriviaPrefs", 0).getInt("record_global", 0))
    }

    @Test
    fun elTiempoAgotadoMarcaLaCorrectaYPasaALaSiguiente() {
        // The controller is kept so the activity can later go through pause, stop and destroy.
        val partida = controlar(MainActivity::class.java, Intent().putExtra("pais", "argentina"))
        val juego = partida.get()
        val tvPregunta = juego.findViewById<TextView>(R.id.tvPregunta)
        val tvPreguntaActual = juego.findViewById<TextView>(R.id.tvPreguntaActual)
        esperarHasta { tvPregunta.text.isNotEmpty() }
        val primera = tvPregunta.text
        // 8000 ms is the whole 8-second timer, so the countdown reads 0s.
        pasar(8000)
        assertEquals("0s", juego.findViewById<TextView>(R.id.tvTemporizador).text)
        // Un toque con el tiempo ya agotado no cuenta: se pasa una sola pregunta
        juego.findViewById<View>(R.id.btnOpcion1).performClick()
        pasar(1000)
        // After the timeout plus 1000 ms the game is on question 2 and no further.
        assertEquals("Pregunta 2 de 5", tvPreguntaActual.text)
        assertTrue(tvPregunta.text != primera)

        // Responder y salir: la partida cerrada no sigue con la siguiente pregunta
        juego.findViewById<View>(R.id.btnOpcion1).performClick()
        juego.onBackPressed()
        assertEquals(MenuPrincipalActivity::class.java.name, shadowOf(juego).nextStartedActivity.component!!.className)
        // Even after the activity is destroyed and 2000 more ms pass, the counter stays at
        // question 2.
        partida.pause().stop().destroy()
        pasar(2000)
        assertEquals("Pregunta 2 de 5", tvPreguntaActual.text)
    }

    @Test
    fun sinServidorSeJuegaConLasPreguntasDeRespaldo() {
        servidor.shutdown()
        // A directory that does not exist makes the stub answer 404 to every request.
        servidor = servidorQuiz(File("no-existe"))
        val juego = abrir(MainActivity::class.java)
        val tvPregunta = juego.findViewById<TextView>(R.id.tvPregunta)
        esperarHasta { tvPregunta.text.isNotEmpty() }
        // On a load error the game shows a toast and plays from a built-in set of three questions.
        assertEquals("Error al cargar preguntas", ultimoToast())
        assertTrue(tvPregunta.text in listOf(
            "¿Cuál es la capital de México?", "¿En qué año llegó Colón a América?", "¿Cuál es el río más largo de América Latina?"))
    }

    @Test
    fun losResultadosSeCompartenYLlevanAJugarOAlMenu() {
        // commit writes a record of 3 synchronously, before the results screen reads it.
        RuntimeEnvironment.getApplication().getSharedPreferences("TriviaPrefs", 0).edit().putInt("record_global", 3).commit()
        // 2 of 5 is below the record, so there is no new record and the low-score message is
        // shown.
        val resultados = abrir(ResultadosActivity::class.java, Intent().putExtra("puntuacion", 2).putExtra("totalPreguntas", 5))
        assertEquals("¡Sigue practicando!", resultados.findViewById<TextView>(R.id.tvMensaje).text)
        assertEquals("Tu récord: 3", resultados.findViewById<TextView>(R.id.tvRecord).text)

        pulsar(resultados, R.id.btnCompartir)
        // Sharing starts a chooser; the share intent itself is carried in EXTRA_INTENT.
        val compartir = shadowOf(resultados).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertTrue(compartir.getStringExtra(Intent.EXTRA_TEXT)!!.startsWith("¡Acabo de obtener 2 de 5 en Trivia Latina! 🎯 Mi récord es 3."))
        pulsar(resultados, R.id.btnVolverJugar)
        // Each button is checked by the activity it starts: Volver a jugar opens the game and
        // Confirmar opens the menu.
        abrir(resultados, MainActivity::class.java)
        pulsar(resultados, R.id.btnConfirmar)
        abrir(resultados, MenuPrincipalActivity::class.java)
    }
}
