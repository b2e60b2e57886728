/*
 * Tests the main menu on Robolectric for registered and guest users, with @After signing out.
 * Jugar opens the game only after the ad step runs on the main looper, guests find locked entries
 * and extra dialogs, and the no-ads button runs a rewarded-ad dialog that switches on a 10-minute
 * ad-free period kept by SharedPreferencesManager. Dialogs are answered through responderDialogo,
 * and their message is read from android.R.id.message.
 */
package com.jalroto.trivialatina

import android.content.DialogInterface.BUTTON_NEGATIVE
import android.content.DialogInterface.BUTTON_POSITIVE
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.firebase.auth.FirebaseAuth
import com.jalroto.trivialatina.utils.SharedPreferencesManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class MenuPrincipalActivityTest {

    private val auth = FirebaseAuth.getInstance()

    @After
    fun salir() = auth.signOut()

    private fun mensajeDelDialogo() =
        (ShadowDialog.getLatestDialog() as AlertDialog).findViewById<TextView>(android.R.id.message)!!.text.toString()

    @Test
    fun jugarAbreElJuegoTrasElAnuncio() {
        iniciarSesionNueva()
        val menu = abrir(MenuPrincipalActivity::class.java)
        // performClick alone does not idle the main looper, so no activity has been started yet.
        menu.findViewById<android.view.View>(R.id.btnJugar).performClick()
        assertNull(shadowOf(menu).peekNextStartedActivity())
        // Clicking the content view through pulsar idles the looper, after which the game's intent
        // is there.
        pulsar(menu, android.R.id.content)
        // The default of true means the extra must be present and false for a registered user.
        assertFalse(shadowOf(menu).peekNextStartedActivity().getBooleanExtra("esInvitado", true))
        abrir(menu, MainActivity::class.java)
    }

    @Test
    fun elInvitadoTieneFuncionesBloqueadas() {
        auth.signInAnonymously()
        val menu = abrir(MenuPrincipalActivity::class.java)
        val bloqueados = mapOf(
            R.id.btnLogros to "🔐 Regístrate para guardar tus logros permanentemente",
            R.id.btnExplorarPaises to "🔐 Regístrate para explorar todos los países",
            R.id.btnModoFiesta to "🔐 Regístrate para jugar en modo fiesta"
        )
        bloqueados.forEach { (id, mensaje) ->
            val etiqueta = menu.findViewById<android.widget.LinearLayout>(id).getChildAt(1) as TextView
            assertTrue(etiqueta.text.endsWith(" 🔒"))
            pulsar(menu, id)
            assertEquals(mensaje, ultimoToast())
            // A locked tile starts no activity.
            assertNull(shadowOf(menu).peekNextStartedActivity())
        }

        // Ajustes: el invitado puede seguir como invitado o registrarse
        pulsar(menu, R.id.btnAjustesIcono)
        // The negative button keeps guest mode and opens settings with esInvitado true.
        responderDialogo(BUTTON_NEGATIVE)
        assertTrue(abrir(menu, AjustesActivity::class.java).intent.getBooleanExtra("esInvitado", false))
        pulsar(menu, R.id.btnAjustesIcono)
        responderDialogo(BUTTON_POSITIVE)
        abrir(menu, RegistroActivity::class.java)
        // The positive button opens registration and signs the guest out.
        assertNull(auth.currentUser)

        // Salir del modo invitado
        auth.signInAnonymously()
        val otroMenu = abrir(MenuPrincipalActivity::class.java)
        // Back on a guest's menu asks about leaving guest mode; confirming signs out and returns
        // to the splash.
        otroMenu.onBackPressed()
        assertTrue(mensajeDelDialogo().startsWith("¿Quieres salir del modo invitado?"))
        responderDialogo(BUTTON_POSITIVE)
        assertNull(auth.currentUser)
        abrir(otroMenu, SplashActivity::class.java)
    }

    @Test
    fun unVideoQuitaLosAnunciosDiezMinutos() {
        iniciarSesionNueva()
        val menu = abrir(MenuPrincipalActivity::class.java)
        val btnNoAds = menu.findViewById<ImageButton>(R.id.btnNoAds)
        // A red tint marks ads as active; after the reward it turns green.
        assertEquals(PorterDuffColorFilter(menu.getColor(R.color.boton_rojo), PorterDuff.Mode.SRC_ATOP), btnNoAds.colorFilter)

        pulsar(menu, R.id.btnNoAds)
        assertTrue(mensajeDelDialogo().startsWith("Mira un anuncio de video"))
        responderDialogo(BUTTON_POSITIVE)
        assertEquals("🎉 ¡Anuncios desactivados por 10 Minutos!", ultimoToast())
        assertTrue(SharedPreferencesManager(menu).areAdsDisabled())
        assertEquals(PorterDuffColorFilter(menu.getColor(R.color.boton_verde), PorterDuff.Mode.SRC_ATOP), btnNoAds.colorFilter)
        // The remaining time may already read 9 when it is computed, so both 9 and 10 are
        // accepted.
        assertTrue(btnNoAds.contentDescription.matches(Regex("Anuncios desactivados - (9|10) min restantes")))

        pulsar(menu, R.id.btnNoAds)
        // The pattern matches the dialog's text exactly, including its double space; (?s) lets .*
        // span line breaks.
        assertTrue(mensajeDelDialogo().matches(Regex("(?s)Los anuncios  están desactivados por (9|10) minutos más.*")))

        // Sin anuncios, Jugar abre el juego sin esperar al interstitial
        menu.findViewById<android.view.View>(R.id.btnJugar).performClick()
        // abrir follows the click with no looper idling, so the game must be started within the
        // click itself.
        abrir(menu, MainActivity::class.java)
    }
}
