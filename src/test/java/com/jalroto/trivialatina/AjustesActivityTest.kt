/*
 * Tests the settings screen on Robolectric by driving its views and dialogs through the shared
 * helpers, with the Firebase Auth instance and a Firestore whose documents are read and written as
 * a map keyed by path. registrar goes through the registration screen, so its account has a
 * usuarios document, while iniciarSesionNueva creates an account without one; the reset test uses
 * both to reach the success and error branches. @After signs out so no user carries into the next
 * test. The checks cover password change, email verification, sign-out, account deletion, progress
 * reset, and saved settings reaching the game.
 */
package com.jalroto.trivialatina

import android.content.DialogInterface.BUTTON_POSITIVE
import android.widget.Button
import android.widget.ProgressBar
import android.widget.RadioGroup
import android.widget.Spinner
import android.widget.TextView
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AjustesActivityTest {

    private val auth = FirebaseAuth.getInstance()
    private val documentos = FirebaseFirestore.getInstance().documents
    /**
     * JUnit builds a new instance per test, so each test gets a fresh email and never hits
     * "already registered".
     */
    private val email = "luis${System.nanoTime()}@trivia.test"

    @After
    fun salir() = auth.signOut()

    /** Registers through RegistroActivity, so that the account has its usuarios document. */
    private fun registrar(): AjustesActivity {
        val registro = abrir(RegistroActivity::class.java)
        escribir(registro, R.id.etEmail, email)
        escribir(registro, R.id.etPassword, "secreto1")
        escribir(registro, R.id.etConfirmarPassword, "secreto1")
        pulsar(registro, R.id.btnRegistrar)
        // Settings is opened directly; the activity that registration starts next is not checked
        // here.
        return abrir(AjustesActivity::class.java)
    }

    private fun puedeEntrar(password: String): Boolean {
        // Signing out first makes each call test the credentials alone; afterwards the user is
        // signed in only if the password worked.
        auth.signOut()
        // isSuccessful is read as soon as the call returns, with no wait on the task.
        return auth.signInWithEmailAndPassword(email, password).isSuccessful
    }

    @Test
    fun cambiarPasswordYVerificarEmail() {
        val ajustes = registrar()
        assertEquals("Email: $email", ajustes.findViewById<TextView>(R.id.tvInfoUsuario).text)
        assertEquals("\u274c Email no verificado", ajustes.findViewById<TextView>(R.id.tvEstadoVerificacion).text)

        pulsar(ajustes, R.id.btnVerificarEmail)
        assertEquals("Email de verificación enviado", ultimoToast())
        // After a send the button stays disabled, so the screen cannot request a second
        // verification email.
        assertFalse(ajustes.findViewById<Button>(R.id.btnVerificarEmail).isEnabled)

        pulsar(ajustes, R.id.btnCambiarPassword)
        // The current password is right, so only the new/confirmation mismatch can reject this
        // attempt.
        responderDialogo(BUTTON_POSITIVE, R.id.etPasswordActual to "secreto1", R.id.etNuevaPassword to "nueva12", R.id.etConfirmarPassword to "nueva13")
        assertEquals("Las contraseñas no coinciden", ultimoToast())

        pulsar(ajustes, R.id.btnCambiarPassword)
        responderDialogo(BUTTON_POSITIVE, R.id.etPasswordActual to "equivocada", R.id.etNuevaPassword to "nueva12", R.id.etConfirmarPassword to "nueva12")
        assertEquals("Contraseña actual incorrecta", ultimoToast())
        // A wrong current password must leave the old password working.
        assertTrue(puedeEntrar("secreto1"))

        pulsar(ajustes, R.id.btnCambiarPassword)
        responderDialogo(BUTTON_POSITIVE, R.id.etPasswordActual to "secreto1", R.id.etNuevaPassword to "nueva12", R.id.etConfirmarPassword to "nueva12")
        assertEquals("Contraseña cambiada exitosamente", ultimoToast())
        // After a successful change only the new password signs in.
        assertFalse(puedeEntrar("secreto1"))
        assertTrue(puedeEntrar("nueva12"))
    }

    @Test
    fun cerrarSesionVuelveAlInicio() {
        val ajustes = registrar()
        pulsar(ajustes, R.id.btnCerrarSesion)
        // Confirming must sign out, start SplashActivity and finish settings.
        responderDialogo(BUTTON_POSITIVE)
        assertNull(auth.currentUser)
        // abrir(anterior, clase) throws unless SplashActivity is the next started activity, so
        // this line is itself an assertion.
        abrir(ajustes, SplashActivity::class.java)
        assertTrue(ajustes.isFinishing)
    }

    @Test
    fun eliminarCuentaPideLaContrasena() {
        val ajustes = registrar()
        val uid = auth.currentUser!!.uid

        pulsar(ajustes, R.id.btnBorrarCuenta)
        // Deletion takes two dialogs: a confirmation, then a password prompt whose field is
        // etPasswordConfirmacion.
        responderDialogo(BUTTON_POSITIVE)
        responderDialogo(BUTTON_POSITIVE, R.id.etPasswordConfirmacion to "equivocada")
        assertEquals("Contraseña incorrecta", ultimoToast())
        // A wrong password deletes nothing, so the usuarios document is still there.
        assertNotNull(documentos["usuarios/$uid"])

        pulsar(ajustes, R.id.btnBorrarCuenta)
        responderDialogo(BUTTON_POSITIVE)
        responderDialogo(BUTTON_POSITIVE, R.id.etPasswordConfirmacion to "secreto1")
        assertEquals("Cuenta eliminada correctamente", ultimoToast())
        // Success removes the document and the auth account and signs out, so the old password no
        // longer works.
        assertNull(documentos["usuarios/$uid"])
        assertNull(auth.currentUser)
        assertFalse(puedeEntrar("secreto1"))
        abrir(ajustes, SplashActivity::class.java)
    }

    @Test
    fun reiniciarProgresoPoneElDocumentoACero() {
        val ajustes = registrar()
        // The same map is read back after the reset, so the screen must update this document in
        // place: puntuacionMaxima 40 becomes 0 and the list becomes empty.
        val documento = documentos["usuarios/${auth.currentUser!!.uid}"]!!
        documento["puntuacionMaxima"] = 40
        documento["logrosDesbloqueados"] = listOf("Rey de la Salsa")

        pulsar(ajustes, R.id.btnReiniciarProgreso)
        responderDialogo(BUTTON_POSITIVE)
        assertEquals("Progreso reiniciado exitosamente", ultimoToast())
        assertEquals(0, documento["puntuacionMaxima"])
        assertEquals(listOf<String>(), documento["logrosDesbloqueados"])

        // Una cuenta sin documento da error
        iniciarSesionNueva()
        // iniciarSesionNueva creates no usuarios document, which is what makes the reset fail.
        val otra = abrir(AjustesActivity::class.java)
        pulsar(otra, R.id.btnReiniciarProgreso)
        responderDialogo(BUTTON_POSITIVE)
        assertTrue(ultimoToast()!!.startsWith("Error: "))
    }

    @Test
    fun losAjustesGuardadosLleganAlJuego() {
        iniciarSesionNueva()
        val ajustes = abrir(AjustesActivity::class.java)
        ajustes.findViewById<RadioGroup>(R.id.radioGroupDificultad).check(R.id.radioDificil)
        ajustes.findViewById<Spinner>(R.id.spinnerPreguntas).setSelection(1)
        pulsar(ajustes, R.id.btnGuardar)
        assertEquals("Ajustes guardados exitosamente", ultimoToast())

        // The stub server sets RetrofitClient.BASE_URL; use shuts it down when the block ends.
        servidorQuiz().use {
            val juego = abrir(MainActivity::class.java)
            // Questions arrive asynchronously from the stub; esperarHasta idles the main looper
            // until the first one is shown.
            esperarHasta { juego.findViewById<TextView>(R.id.tvPreguntaActual).text.isNotEmpty() }
            assertEquals("Pregunta 1 de 10", juego.findViewById<TextView>(R.id.tvPreguntaActual).text)
            // Hard gives a 6-second timer; the individual-game tests, with no saved setting, see
            // 8.
            assertEquals(6, juego.findViewById<ProgressBar>(R.id.progressBarTiempo).max)
        }

        val otraVez = abrir(AjustesActivity::class.java)
        // A newly opened settings screen shows the saved choices again.
        assertEquals(R.id.radioDificil, otraVez.findViewById<RadioGroup>(R.id.radioGroupDificultad).checkedRadioButtonId)
        assertEquals("10 preguntas", otraVez.findViewById<Spinner>(R.id.spinnerPreguntas).selectedItem)
    }
}
