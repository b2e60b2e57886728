/*
 * Tests the login and registration screens against the Firebase Auth instance and the map-backed
 * Firestore, with @Before signing out so each test starts with no user. A nanoTime suffix gives
 * every test instance its own email. The cases are login validation and success, guest entry
 * through anonymous sign-in, registration's checks in order, the initial usuarios document, and
 * the rejection of a duplicate email.
 */
package com.jalroto.trivialatina

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LoginRegistroTest {

    private val auth = FirebaseAuth.getInstance()
    private val email = "ana${System.nanoTime()}@trivia.test"

    @Before
    fun nadieConectado() = auth.signOut()

    @Test
    fun iniciarSesionConLaContrasenaCorrecta() {
        // The account is created, then signed out, so the login screen has to sign it in itself.
        iniciarSesionNueva(email, "secreto1")
        auth.signOut()
        val login = abrir(LoginActivity::class.java)

        pulsar(login, R.id.btnIniciarSesion)
        // With both fields empty the screen only shows a toast.
        assertEquals("Ingresa tu email y contraseña", ultimoToast())

        escribir(login, R.id.etEmail, email)
        escribir(login, R.id.etPassword, "otra-clave")
        pulsar(login, R.id.btnIniciarSesion)
        assertTrue(ultimoToast()!!.startsWith("Error: "))
        assertNull(auth.currentUser)
        // peekNextStartedActivity does not consume the intent; null means the failed login opened
        // nothing.
        assertNull(shadowOf(login).peekNextStartedActivity())

        escribir(login, R.id.etPassword, "secreto1")
        pulsar(login, R.id.btnIniciarSesion)
        assertEquals(email, auth.currentUser!!.email)
        val menu = abrir(login, MenuPrincipalActivity::class.java)
        // The greeting uses the part of the email before '@'.
        assertEquals("👋 ¡Bienvenido de nuevo, ${email.substringBefore('@')}!", ultimoToast())
        // A registered user sees no menu entry with the lock mark.
        assertFalse(textos(menu).any { "🔒" in it })
    }

    @Test
    fun continuarComoInvitado() {
        val login = abrir(LoginActivity::class.java)
        pulsar(login, R.id.btnInvitado)
        assertTrue(auth.currentUser!!.isAnonymous)
        // The guest's menu intent carries esInvitado set to true.
        assertTrue(shadowOf(login).peekNextStartedActivity().getBooleanExtra("esInvitado", false))
        abrir(login, MenuPrincipalActivity::class.java)
        assertEquals("🎮 ¡Bienvenido como Invitado! Disfruta del juego", ultimoToast())
    }

    @Test
    fun registrarseCreaLaCuentaYSuDocumento() {
        val login = abrir(LoginActivity::class.java)
        pulsar(login, R.id.btnIrRegistro)
        val registro = abrir(login, RegistroActivity::class.java)
        escribir(registro, R.id.etEmail, email)

        escribir(registro, R.id.etPassword, "corta")
        escribir(registro, R.id.etConfirmarPassword, "corta")
        pulsar(registro, R.id.btnRegistrar)
        // "corta" has 5 characters, so it is rejected even though both fields match.
        assertEquals("La contraseña debe tener al menos 6 caracteres", ultimoToast())

        escribir(registro, R.id.etPassword, "secreto1")
        escribir(registro, R.id.etConfirmarPassword, "secreto2")
        pulsar(registro, R.id.btnRegistrar)
        assertEquals("Las contraseñas no coinciden", ultimoToast())
        // The mismatch is caught before any account is created.
        assertNull(auth.currentUser)

        escribir(registro, R.id.etConfirmarPassword, "secreto1")
        pulsar(registro, R.id.btnRegistrar)
        val usuario = auth.currentUser!!
        assertEquals(email, usuario.email)
        assertFalse(usuario.isEmailVerified)
        // Map equality means the document has exactly these four fields, each starting at zero or
        // empty.
        assertEquals(
            mapOf("puntuacionMaxima" to 0, "partidasJugadas" to 0, "logrosDesbloqueados" to listOf<String>(), "preguntasAcertadas" to 0),
            FirebaseFirestore.getInstance().documents["usuarios/${usuario.uid}"]
        )
        abrir(registro, MenuPrincipalActivity::class.java)

        // El mismo email no se registra dos veces
        auth.signOut()
        val otroRegistro = abrir(RegistroActivity::class.java)
        escribir(otroRegistro, R.id.etEmail, email)
        escribir(otroRegistro, R.id.etPassword, "secreto9")
        escribir(otroRegistro, R.id.etConfirmarPassword, "secreto9")
        pulsar(otroRegistro, R.id.btnRegistrar)
        // The duplicate error reaches the user as "Error: " plus the message, and nobody stays
        // signed in.
        assertEquals("Error: El email ya está registrado", ultimoToast())
        assertNull(auth.currentUser)
    }
}
