/*
 * Shows the splash layout, then after two seconds routes on the Firebase current user. No user
 * goes to LoginActivity, an anonymous user goes to MenuPrincipalActivity with esInvitado set to
 * true, and any other user goes to MenuPrincipalActivity. Every route calls finish(), so back
 * navigation does not return to the splash.
 */
package com.jalroto.trivialatina

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.appcompat.app.AppCompatActivity
import com.google.firebase.auth.FirebaseAuth

class SplashActivity : AppCompatActivity() {

    private lateinit var mAuth: FirebaseAuth
    private val SPLASH_DELAY: Long = 2000
    /**
     * Bound to the main looper, so the delayed check runs on the UI thread.
     */
    private val handler = Handler(Looper.getMainLooper())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)

        supportActionBar?.hide()

        mAuth = FirebaseAuth.getInstance()

        // The auth check waits for SPLASH_DELAY, which is 2000 ms.
        handler.postDelayed({
            verificarAutenticacion()
        }, SPLASH_DELAY)
    }

    private fun verificarAutenticacion() {
        val usuarioActual = mAuth.currentUser

        if (usuarioActual != null) {
            if (usuarioActual.isAnonymous){
                irAMenuPrincipalComoInvitado()
            } else {
                irAMenuPrincipal()
            }
        } else {
            irALogin()
        }
    }

    private fun irAMenuPrincipal() {
        val intent = Intent(this, MenuPrincipalActivity::class.java)
        startActivity(intent)
        finish()
    }

    private fun irAMenuPrincipalComoInvitado() {
        val intent = Intent(this, MenuPrincipalActivity::class.java)
        // Tells the menu that the session is a guest session.
        intent.putExtra("esInvitado", true)
        startActivity(intent)
        finish()
    }

    private fun irALogin() {
        val intent = Intent(this, LoginActivity::class.java)
        startActivity(intent)
        finish()
    }

    override fun onBackPressed() {
        super.onBackPressed()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Clears the pending delayed check so it cannot start another activity after this one is
        // destroyed.
        handler.removeCallbacksAndMessages(null)
    }
}
