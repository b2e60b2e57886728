/*
 * Main menu screen that works out once, in onCreate, whether the user is a guest and then wires
 * every menu button around that flag. A user is a guest when the launching intent says so or when
 * the Firebase user is anonymous. Most buttons route navigation through
 * AdManager.showInterstitialAd and start the target screen only inside its callback. Guests get
 * dimmed, padlocked buttons and toasts instead of the gated screens. The no-ads feature reads
 * AdManager.getRemainingNoAdsTime to pick the dialog and the icon colour, and prefsManager stores
 * the ad-free window. The banner AdView follows the activity's resume, pause and destroy
 * callbacks.
 */
package com.jalroto.trivialatina

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.jalroto.trivialatina.utils.SharedPreferencesManager
import com.google.android.gms.ads.AdView
import com.google.firebase.auth.FirebaseAuth

class MenuPrincipalActivity : AppCompatActivity() {

    private lateinit var auth: FirebaseAuth
    /**
     * Written only in onCreate and false until then. Every guest check in the click handlers,
     * welcome toast, dimming and back handling reads this value.
     */
    private var esInvitado = false
    /**
     * Assigned in inicializarAdMob, which onCreate calls. onResume, onPause and onDestroy
     * dereference it, so that call must stay in onCreate or those callbacks throw on an
     * uninitialised lateinit.
     */
    private lateinit var adView: AdView
    /**
     * Handed to AdManager.initialize and also used directly to start and expire the ad-free
     * window.
     */
    private lateinit var prefsManager: SharedPreferencesManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_menu_principal)

        auth = FirebaseAuth.getInstance()
        prefsManager = SharedPreferencesManager(this)

        // Either source is enough. An extra of false with an anonymous user gives true. With no
        // signed-in user, currentUser is null, the comparison is null == true, and the result is
        // false.
        esInvitado = intent.getBooleanExtra("esInvitado", false) ||
                auth.currentUser?.isAnonymous == true

        Log.d("MenuPrincipal", "Usuario es invitado: $esInvitado")

        // Inicializar AdMob
        inicializarAdMob()
        // Runs after inicializarAdMob, so AdManager has already received prefsManager before any
        // button or the icon refresh asks it for ad state.
        configurarBotones()
        mostrarBienvenida()
        aplicarEfectosInvitado()

        // Actualizar icono No Ads según estado
        actualizarIconoNoAds()
    }

    private fun inicializarAdMob() {
        // Must run before setupBannerAd and before any interstitial or rewarded call in this
        // screen.
        AdManager.initialize(this, prefsManager)

        adView = findViewById<AdView>(R.id.adView)
        AdManager.setupBannerAd(adView)

        Log.d("MenuPrincipal", "AdMob inicializado correctamente")
    }

    private fun configurarBotones() {
        // Botón JUGAR (con interstitial ad)
        findViewById<LinearLayout>(R.id.btnJugar).setOnClickListener {
            Log.d("MenuPrincipal", "Click en Jugar - Mostrando interstitial")
            // The game starts only when AdManager invokes this callback. If it never does, the
            // click does nothing visible.
            AdManager.showInterstitialAd(this) {
                Log.d("MenuPrincipal", "Interstitial cerrado - Iniciando juego")
                iniciarJuego()
            }
        }

        // Botón LOGROS
        findViewById<LinearLayout>(R.id.btnLogros).setOnClickListener {
            // Guests get a toast and stay on the menu. Registered users see the interstitial
            // before LogrosActivity opens.
            if (esInvitado) {
                Toast.makeText(
                    this,
                    "🔐 Regístrate para guardar tus logros permanentemente",
                    Toast.LENGTH_SHORT
                ).show()
            } else {
                Log.d("MenuPrincipal", "Click en Logros - Mostrando interstitial")
                AdManager.showInterstitialAd(this) {
                    Log.d("MenuPrincipal", "Interstitial cerrado - Iniciando LogrosActivity")
                    startActivity(Intent(this, LogrosActivity::class.java))
                }
            }
        }

        // Botón EXPLORAR PAÍSES
        findViewById<LinearLayout>(R.id.btnExplorarPaises).setOnClickListener {
            // Same gate as Logros: guests only get a toast.
            if (esInvitado) {
                Toast.makeText(
                    this,
                    "🔐 Regístrate para explorar todos los países",
                    Toast.LENGTH_SHORT
                ).show()
            } else {
                Log.d("MenuPrincipal", "Click en Explorar Países - Mostrando interstitial")
                AdManager.showInterstitialAd(this) {
                    Log.d("MenuPrincipal", "Interstitial cerrado - Iniciando ExplorarPaisesActivity")
                    startActivity(Intent(this, ExplorarPaisesActivity::class.java))
                }
            }
        }

        // Botón VENEZOLANISMO
        findViewById<LinearLayout>(R.id.btnVenezolanisimo).setOnClickListener {
            // This mode has no guest check, so guests reach it after the interstitial like anyone
            // else.
            Log.d("MenuPrincipal", "Click en Venezolanisimo - Mostrando interstitial")
            AdManager.showInterstitialAd(this) {
                Log.d("MenuPrincipal", "Interstitial cerrado - Iniciando JuegoVenezolanismosActivity")
                startActivity(Intent(this, JuegoVenezolanismosActivity::class.java))
            }
        }

        // Botón MODO FIESTA
        findViewById<LinearLayout>(R.id.btnModoFiesta).setOnClickListener {
            // Same guest gate as Logros and Explorar Países.
            if (esInvitado) {
                Toast.makeText(
                    this,
                    "🔐 Regístrate para jugar en modo fiesta",
                    Toast.LENGTH_SHORT
                ).show()
            } else {
                Log.d("MenuPrincipal", "Click en Modo Fiesta - Mostrando interstitial")
                AdManager.showInterstitialAd(this) {
                    Log.d("MenuPrincipal", "Interstitial cerrado - Iniciando ModoFiestaActivity")
                    startActivity(Intent(this, ModoFiestaActivity::class.java))
                }
            }
        }

        // Botón de ajustes, también disponible para invitados
        findViewById<ImageButton>(R.id.btnAjustesIcono).setOnClickListener {
            // Guests first see a dialog offering registration. Registered users go straight to
            // AjustesActivity with no extra.
            if (esInvitado) {
                // Para invitados: mostrar mensaje y opción de registro ANTES de abrir ajustes
                mostrarAjustesLimitadosParaInvitado()
            } else {
                // Para usuarios registrados: abrir ajustes normalmente
                startActivity(Intent(this, AjustesActivity::class.java))
            }
        }

        // Botón No Ads (Quitar Anuncios)
        findViewById<ImageButton>(R.id.btnNoAds).setOnClickListener {
            mostrarDialogoNoAds()
        }
    }

    /**
     * Muestra el diálogo para desactivar anuncios
     */
    private fun mostrarDialogoNoAds() {
        // Any value above zero counts as ads already disabled. The value is shown to the user as
        // minutes, for example 7 gives "por 7 minutos más".
        val remainingTime = AdManager.getRemainingNoAdsTime()

        if (remainingTime > 0) {
            // Ya están desactivados los ads
            AlertDialog.Builder(this)
                .setTitle("🎉 Anuncios Desactivados")
                .setMessage("Los anuncios  están desactivados por $remainingTime minutos más.\n\nDisfruta de tu experiencia sin interrupciones!")
                .setPositiveButton("¡Genial!", null)
                .show()
        } else {
            // Mostrar opción para desactivar (ver rewarded ad)
            AlertDialog.Builder(this)
                .setTitle("🚫 ¿Sin Anuncios?")
                .setMessage("Mira un anuncio de video y disfruta de 10 minutos sin anuncios.\n\n¿Te gustaría ver el video ahora?")
                .setPositiveButton("¡Sí, Ver Video!") { _, _ ->
                    mostrarRewardedAdParaNoAds()
                }
                .setNegativeButton("Ahora no", null)
                .show()
        }
    }

    /**
     * Muestra rewarded ad para desactivar anuncios por 10 minutos
     */
    private fun mostrarRewardedAdParaNoAds() {
        // Checks readiness first. When no ad is loaded, the user gets a toast and the ad-free
        // window is not touched.
        if (AdManager.isRewardedAdLoaded()) {
            // The lambda is the reward callback. It records the ten-minute window through
            // prefsManager and then repaints the icon right away instead of waiting for the next
            // onResume.
            AdManager.showRewardedAd(this) {
                // Usuario completó el video - desactivar anuncios por 10 minutos
                prefsManager.disableAdsForTenMinutes()

                // Actualizar el icono inmediatamente
                actualizarIconoNoAds()

                Toast.makeText(
                    this,
                    "🎉 ¡Anuncios desactivados por 10 Minutos!",
                    Toast.LENGTH_LONG
                ).show()

                Log.d("MenuPrincipal", "Ads desactivados por 10 minutos mediante rewarded ad")
            }
        } else {
            Toast.makeText(
                this,
                "El anuncio no está disponible en este momento. Intenta más tarde.",
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    /**
     * Actualiza el color del icono No Ads según si están desactivados o no
     */
    private fun actualizarIconoNoAds() {
        // Called from onCreate, from onResume and after a reward, so the icon tracks the current
        // remaining time on each of those paths.
        val btnNoAds = findViewById<ImageButton>(R.id.btnNoAds)
        val remainingTime = AdManager.getRemainingNoAdsTime()

        // Green with the remaining minutes in the content description while the window is open,
        // red otherwise.
        if (remainingTime > 0) {
            // Anuncios desactivados: VERDE
            btnNoAds.setColorFilter(resources.getColor(R.color.boton_verde, theme))
            btnNoAds.contentDescription = "Anuncios desactivados - $remainingTime min restantes"
            Log.d("MenuPrincipal", "Icono No Ads actualizado: VERDE ($remainingTime min restantes)")
        } else {
            // Anuncios activos: ROJO
            btnNoAds.setColorFilter(resources.getColor(R.color.boton_rojo, theme))
            btnNoAds.contentDescription = "Quitar anuncios por 1 hora"
            Log.d("MenuPrincipal", "Icono No Ads actualizado: NORMAL")
        }
    }

    /**
     * Internal, so other code in the module can start the game too. The guest flag travels as an
     * extra so MainActivity receives the same status this menu computed.
     */
    internal fun iniciarJuego() {
        Log.d("MenuPrincipal", "Iniciando MainActivity")
        val intent = Intent(this, MainActivity::class.java)
        intent.putExtra("esInvitado", esInvitado)
        startActivity(intent)
    }

    private fun mostrarBienvenida() {
        if (esInvitado) {
            Toast.makeText(
                this,
                "🎮 ¡Bienvenido como Invitado! Disfruta del juego",
                Toast.LENGTH_LONG
            ).show()
        } else {
            val user = auth.currentUser
            user?.let {
                // Uses the text before the first "@" as the display name, so "abc@dominio" gives
                // "abc". A null email falls back to "Jugador", and a null user shows no toast at
                // all.
                val nombre = it.email?.split("@")?.get(0) ?: "Jugador"
                Toast.makeText(
                    this,
                    "👋 ¡Bienvenido de nuevo, $nombre!",
                    Toast.LENGTH_LONG
                ).show()
            }
        }
    }

    private fun aplicarEfectosInvitado() {
        if (esInvitado) {
            // Aplicar efectos visuales para usuarios invitados
            Log.d("MenuPrincipal", "Aplicando efectos visuales para invitado")

            // Cambiar transparencia de botones principales para indicar limitación
            findViewById<LinearLayout>(R.id.btnLogros).alpha = 0.6f
            findViewById<LinearLayout>(R.id.btnExplorarPaises).alpha = 0.6f
            // Alpha only dims the three buttons. They stay clickable, and the real restriction
            // lives in their click listeners.
            findViewById<LinearLayout>(R.id.btnModoFiesta).alpha = 0.6f

            // Agregar indicador visual de limitación
            agregarIndicadorInvitado()
        }
    }

    private fun agregarIndicadorInvitado() {
        val botonesLimitados = listOf(
            R.id.btnLogros,
            R.id.btnExplorarPaises,
            R.id.btnModoFiesta
        )

        botonesLimitados.forEach { botonId ->
            val boton = findViewById<LinearLayout>(botonId)
            // Expects the label to be the second child of each button layout. If that child is not
            // a TextView, the safe cast yields null and the button is skipped.
            val textView = boton.getChildAt(1) as? TextView

            textView?.let {
                // Strips any existing marker before appending, so repeated calls keep a single
                // padlock: "Logros 🔒" becomes "Logros" and then "Logros 🔒" again.
                val textoOriginal = it.text.toString().replace(" 🔒", "")
                it.text = "$textoOriginal 🔒"
                Log.d("MenuPrincipal", "Agregado indicador 🔒 al botón: $textoOriginal")
            }
        }
    }

    /**
     * Para usuarios invitados: muestra mensaje informativo y opción de registro
     * antes de permitir acceso a configuración limitada
     */
    private fun mostrarAjustesLimitadosParaInvitado() {
        // Offers three outcomes: register, open settings in guest mode, or cancel and stay on the
        // menu.
        AlertDialog.Builder(this)
            .setTitle("🔐 Función Limitada")
            .setMessage("Para acceder a todos los ajustes y guardar tu progreso permanentemente, regístrate en la aplicación.\n\n¿Te gustaría registrarte ahora?")
            .setPositiveButton("Registrarme") { _, _ ->
                auth.signOut()
                // The anonymous session is signed out before registration opens, and finish()
                // removes this menu from the back stack.
                startActivity(Intent(this, RegistroActivity::class.java))
                finish()
            }
            .setNegativeButton("Continuar como Invitado") { _, _ ->
                // Abrir AjustesActivity en modo invitado
                val intent = Intent(this, AjustesActivity::class.java)
                // Passes the guest flag explicitly, because the registered path opens
                // AjustesActivity with no extra.
                intent.putExtra("esInvitado", true)
                startActivity(intent)
            }
            .setNeutralButton("Cancelar", null)
            .show()
    }

    // ===============================================
    // CICLO DE VIDA DE ADS
    // ===============================================

    override fun onResume() {
        super.onResume()

        // Resumir banner ad
        adView.resume()

        // Verificar si el No Ads sigue activo y actualizar icono
        prefsManager.checkAndClearIfExpired()
        // The stored ad-free window is checked and cleared first, then the icon is repainted, so
        // coming back to the menu shows the state after that check.
        actualizarIconoNoAds()

        Log.d("MenuPrincipal", "Banner ad resumido - Estado No Ads verificado")
    }

    override fun onPause() {
        // Calls adView.pause() after the superclass call. It needs adView to have been assigned in
        // onCreate.
        super.onPause()

        // Pausar banner ad
        adView.pause()
        Log.d("MenuPrincipal", "Banner ad pausado")
    }

    override fun onDestroy() {
        // Calls adView.destroy() when the activity ends, which again relies on the lateinit
        // assignment in onCreate.
        super.onDestroy()

        // Destruir banner ad
        adView.destroy()
        Log.d("MenuPrincipal", "Banner ad destruido")
    }

    override fun onBackPressed() {
        // Guests must confirm before leaving, because their progress is not kept. Registered users
        // get the default back behaviour.
        if (esInvitado) {
            // Para invitados, mostrar diálogo de confirmación
            mostrarDialogoSalirInvitado()
        } else {
            super.onBackPressed()
        }
    }

    private fun mostrarDialogoSalirInvitado() {
        AlertDialog.Builder(this)
            .setTitle("Salir del Modo Invitado")
            .setMessage("¿Quieres salir del modo invitado?\n\nTu progreso no se guardará.")
            .setPositiveButton("Salir") { _, _ ->
                salirComoInvitado()
            }
            .setNegativeButton("Continuar Jugando", null)
            .show()
    }

    private fun salirComoInvitado() {
        // Ends the anonymous session. NEW_TASK together with CLEAR_TASK makes SplashActivity the
        // only activity in a fresh task, so back cannot return to this menu.
        auth.signOut()
        val intent = Intent(this, SplashActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        startActivity(intent)
        finish()
    }

    /**
     * Método para cerrar sesión desde el menú principal
     */
    fun cerrarSesion() {
        // Public, so callers outside this class can trigger it. After confirmation it follows the
        // same sign-out and task-clearing path as salirComoInvitado.
        AlertDialog.Builder(this)
            .setTitle("Cerrar Sesión")
            .setMessage("¿Estás seguro de que quieres cerrar sesión?")
            .setPositiveButton("Sí") { _, _ ->
                auth.signOut()
                val intent = Intent(this, SplashActivity::class.java)
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                startActivity(intent)
                finish()
            }
            .setNegativeButton("Cancelar", null)
            .show()
    }

    /**
     * Muestra información de la cuenta del usuario
     */
    private fun mostrarInfoUsuarioDialog() {
        // Shows the dialog only for non-guests with a non-null current user. A missing email is
        // displayed as "Usuario".
        if (!esInvitado) {
            val user = auth.currentUser
            user?.let {
                val email = it.email ?: "Usuario"
                AlertDialog.Builder(this)
                    .setTitle("Información de Cuenta")
                    .setMessage("Email: $email\n\nEstado: ${if (it.isEmailVerified) "✅ Verificado" else "❌ No verificado"}")
                    .setPositiveButton("Aceptar", null)
                    .show()
            }
        }
    }
}
