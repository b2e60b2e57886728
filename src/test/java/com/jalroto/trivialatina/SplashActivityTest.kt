/*
 * Checks where SplashActivity, the launcher, goes after its delay: the login screen with no
 * session, the menu for a signed-in user, and the menu marked esInvitado for an anonymous one.
 * Each test first signs out, so no session carries over from another test.
 */
package com.jalroto.trivialatina

import com.google.firebase.auth.FirebaseAuth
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
class SplashActivityTest {

    @Before
    fun nadieConectado() = FirebaseAuth.getInstance().signOut()

    @Test
    fun sinSesionAbreLoginTrasDosSegundos() {
        val splash = abrirLanzador()
        assertTrue(splash is SplashActivity)
        pasar(1900)
        // At 1900 ms nothing has started yet; the login screen opens only after the full 2000 ms.
        assertNull(shadowOf(splash).peekNextStartedActivity())
        pasar(100)
        abrir(splash, LoginActivity::class.java)
        assertTrue(splash.isFinishing)
    }

    @Test
    fun conSesionAbreElMenu() {
        iniciarSesionNueva()
        val splash = abrirLanzador()
        pasar(2000)
        // A missing extra reads as false, so a signed-in user must not be marked as a guest.
        assertFalse(shadowOf(splash).peekNextStartedActivity().getBooleanExtra("esInvitado", false))
        abrir(splash, MenuPrincipalActivity::class.java)
    }

    @Test
    fun invitadoAbreElMenuComoInvitado() {
        FirebaseAuth.getInstance().signInAnonymously()
        val splash = abrirLanzador()
        pasar(2000)
        assertEquals(true, shadowOf(splash).peekNextStartedActivity().getBooleanExtra("esInvitado", false))
        abrir(splash, MenuPrincipalActivity::class.java)
    }
}
