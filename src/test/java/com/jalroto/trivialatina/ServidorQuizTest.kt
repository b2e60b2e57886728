/*
 * Tests the screens that load their content from the mock quiz server: the country grid and
 * country detail, the venezolanismos game with its results screen, and the category list. A new
 * MockWebServer is started before each test and shut down after it. Each test waits with
 * esperarHasta until the load has filled the view, then checks counts and texts written in the
 * asserts or read from the stub JSON files with Gson.
 */
package com.jalroto.trivialatina

import android.content.DialogInterface
import android.content.Intent
import android.widget.Button
import android.widget.GridView
import android.widget.LinearLayout
import android.widget.TextView
import com.google.gson.Gson
import com.google.gson.JsonObject
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/** The screens that read the quiz server: explore countries, venezolanismos and categories. */
@RunWith(RobolectricTestRunner::class)
class ServidorQuizTest {

    private lateinit var servidor: MockWebServer

    @Before
    fun iniciarServidor() {
        servidor = servidorQuiz()
    }

    @After
    fun pararServidor() = servidor.shutdown()

    @Test
    fun explorarPaisesCuentaLasPreguntasDelServidor() {
        val explorar = abrir(ExplorarPaisesActivity::class.java)
        val grid = explorar.findViewById<GridView>(R.id.gridPaises)
        // The adapter stays null until the server data arrives.
        esperarHasta { grid.adapter != null }
        // Builds every cell and keeps the one with that name; single() fails if none or several
        // match.
        fun tarjeta(nombre: String) = (0 until grid.adapter.count).map { grid.adapter.getView(it, null, grid) }
            .single { it.findViewById<TextView>(R.id.tvNombrePais).text == nombre }

        assertEquals("6 preguntas", tarjeta("México").findViewById<TextView>(R.id.tvEstadisticas).text)
        assertEquals("3 preguntas", tarjeta("Argentina").findViewById<TextView>(R.id.tvEstadisticas).text)
        val belice = tarjeta("Belice")
        assertEquals("0 preguntas", belice.findViewById<TextView>(R.id.tvEstadisticas).text)
        // A country with 0 questions shows a toast and starts nothing.
        belice.performClick()
        assertEquals("No hay preguntas disponibles para Belice", ultimoToast())
        assertNull(shadowOf(explorar).peekNextStartedActivity())

        tarjeta("Perú").performClick()
        val detalle = abrir(explorar, DetallePaisActivity::class.java)
        assertEquals("República del Perú", detalle.findViewById<TextView>(R.id.tvNombrePais).text)
        assertEquals("Capital: Lima", detalle.findViewById<TextView>(R.id.tvCapital).text)
        assertEquals("Jugar Preguntas de Perú (2)", detalle.findViewById<Button>(R.id.btnJugarPais).text)
        pulsar(detalle, R.id.btnJugarPais)
        // The game receives the country name in lower case.
        assertEquals("perú", abrir(detalle, MainActivity::class.java).intent.getStringExtra("pais"))
    }

    @Test
    fun venezolanismosDelServidor() {
        // Reads the same stub to know each word's right answer, parsing every element of
        // "preguntas" into a Venezolanismo.
        val palabras = Gson().fromJson(File("stubs/quiz-server/trivialatina/venezolanismos.json").readText(), JsonObject::class.java)
            .getAsJsonArray("preguntas").map { Gson().fromJson(it, Venezolanismo::class.java) }
        val juego = abrir(JuegoVenezolanismosActivity::class.java)
        val tvPalabra = juego.findViewById<TextView>(R.id.tvPalabra)
        val tvTemporizador = juego.findViewById<TextView>(R.id.tvTemporizador)
        esperarHasta { tvPalabra.text.isNotEmpty() }
        // Each option is a LinearLayout whose first child TextView holds its text.
        val opciones = listOf(R.id.btnOpcion1, R.id.btnOpcion2, R.id.btnOpcion3, R.id.btnOpcion4).map { juego.findViewById<LinearLayout>(it) }

        // La pausa detiene el reloj
        pasar(3000)
        pulsar(juego, R.id.btnPausa)
        val detenido = tvTemporizador.text
        pasar(15000)
        // During the 15000 ms pause the timer text stays the same and the question does not move
        // on.
        assertEquals(detenido, tvTemporizador.text)
        assertEquals("Pregunta 1/10", juego.findViewById<TextView>(R.id.tvProgreso).text)
        pulsar(juego, R.id.btnPausa)

        // Eight right answers, then two wrong ones via (elegida + 1) % 4, at 10 points each: 8 ×
        // 10 = 80, as the results screen checks.
        repeat(10) { i ->
            assertEquals("Pregunta ${i + 1}/10", juego.findViewById<TextView>(R.id.tvProgreso).text)
            // Finds the word by its exact prompt; single() fails unless exactly one word matches.
            val palabra = palabras.single { tvPalabra.text == "¿Qué significa '${it.palabra}'?" }
            val correcta = palabra.opciones[palabra.respuestaCorrecta]
            val elegida = opciones.indexOfFirst { (it.getChildAt(0) as TextView).text == correcta }
            opciones[if (i < 8) elegida else (elegida + 1) % 4].performClick()
            if (i == 0) assertEquals("✅ ¡Correcto! +10 puntos", ultimoToast())
            pasar(2000)
            if (i == 0) assertEquals("Puntos: 10", juego.findViewById<TextView>(R.id.tvPuntaje).text)
        }

        val resultado = abrir(juego, ResultadoVenezolanismosActivity::class.java)
        assertEquals("80 Puntos", resultado.findViewById<TextView>(R.id.tvPuntajeFinal).text)
        assertEquals("8/10 correctas", resultado.findViewById<TextView>(R.id.tvResumen).text)
        assertEquals("👍 ¡Muy bien! Conoces bien la jerga venezolana", resultado.findViewById<TextView>(R.id.tvMensaje).text)
        pulsar(resultado, R.id.btnCompartir)
        // The share text is read from the Intent placed in EXTRA_INTENT of the started Intent.
        val compartir = shadowOf(resultado).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("🎯 Acabo de sacar 80 puntos en Venezolanisimo - Trivia Latina! ¿Te atreves a retarme?", compartir.getStringExtra(Intent.EXTRA_TEXT))
        pulsar(resultado, R.id.btnJugarOtraVez)
        val otra = controlar(resultado, JuegoVenezolanismosActivity::class.java)
        val progreso = otra.get().findViewById<TextView>(R.id.tvProgreso)
        esperarHasta { progreso.text.isNotEmpty() }

        // Salir tras responder: la partida cerrada no sigue
        otra.get().findViewById<LinearLayout>(R.id.btnOpcion1).performClick()
        pulsar(otra.get(), R.id.btnSalir)
        responderDialogo(DialogInterface.BUTTON_POSITIVE)
        otra.pause().stop().destroy()
        pasar(2000)
        assertEquals("Pregunta 1/10", progreso.text)
    }

    @Test
    fun lasCategoriasDelServidorAbrenSuJuego() {
        val categorias = abrir(CategoriasActivity::class.java)
        val contenedor = categorias.findViewById<LinearLayout>(R.id.containerCategorias)
        // More than one child means the categories have loaded; mapNotNull keeps only the Button
        // children.
        esperarHasta { contenedor.childCount > 1 }
        val botones = (0 until contenedor.childCount).mapNotNull { contenedor.getChildAt(it) as? Button }
        assertEquals(listOf("general", "méxico", "argentina", "perú", "colombia", "venezuela"), botones.map { it.text.toString() })

        botones[1].performClick()
        val juego = abrir(categorias, MainActivity::class.java)
        assertEquals("méxico", juego.intent.getStringExtra("pais"))
        val tvPregunta = juego.findViewById<TextView>(R.id.tvPregunta)
        esperarHasta { tvPregunta.text.isNotEmpty() }
        val banco = Gson().fromJson(File("stubs/quiz-server/trivialatina/preguntas.json").readText(), BancoPreguntas::class.java)
        // The question shown must be a méxico question from the stub bank.
        assertEquals("méxico", banco.preguntas.single { it.pregunta == tvPregunta.text }.pais)
        assertFalse(juego.isFinishing)
    }
}
