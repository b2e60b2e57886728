package com.jalroto.trivialatina

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The start, as the host does it: serves the quiz server, launches the app from the launcher's intent,
 * lets the 2-second splash pass and prints the screen that opens. Not part of the test run (see README).
 */
@RunWith(RobolectricTestRunner::class)
class Inicio {

    @Test
    fun iniciar() {
        servidorQuiz().use {
            val splash = abrirLanzador()
            // Moves the clock past the splash delay so the splash has asked for the next screen.
            pasar(2000)
            // Peeks rather than consumes, leaving the intent for abrir to take.
            val intent = shadowOf(splash).peekNextStartedActivity()
            @Suppress("UNCHECKED_CAST")
            val pantalla = abrir(splash, Class.forName(intent.component!!.className) as Class<android.app.Activity>)
            println("== ${pantalla.javaClass.simpleName}")
            textos(pantalla).forEach { println("   $it") }
        }
    }
}
