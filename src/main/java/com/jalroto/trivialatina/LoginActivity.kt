/*
 * Handles sign-in, either by email and password or anonymously as a guest, both through
 * FirebaseAuth. On success it opens MenuPrincipalActivity with an esInvitado extra that says
 * whether the user is a guest, then closes itself. The register button opens RegistroActivity
 * without finishing, so pressing back returns here. Any failure is shown as a toast carrying the
 * exception's message.
 */
package com.jalroto.trivialatina

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.firebase.auth.FirebaseAuth

class LoginActivity : AppCompatActivity() {

    private lateinit var auth: FirebaseAuth
    private lateinit var etEmail: EditText
    private lateinit var etPassword: EditText

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        auth = FirebaseAuth.getInstance()
        etEmail = findViewById(R.id.etEmail)
        etPassword = findViewById(R.id.etPassword)

        findViewById<Button>(R.id.btnIniciarSesion).setOnClickListener {
            iniciarSesion()
        }

        findViewById<Button>(R.id.btnInvitado).setOnClickListener {
            continuarComoInvitado()
        }

        findViewById<Button>(R.id.btnIrRegistro).setOnClickListener {
            startActivity(Intent(this, RegistroActivity::class.java))
        }
    }

    private fun iniciarSesion() {
        // The email is trimmed but the password is not, so leading or trailing spaces in a
        // password count as characters.
        val email = etEmail.text.toString().trim()
        val password = etPassword.text.toString()

        // An email of only spaces is empty after the trim, so it is caught here instead of being
        // sent to Firebase.
        if (email.isEmpty() || password.isEmpty()) {
            Toast.makeText(this, "Ingresa tu email y contraseña", Toast.LENGTH_SHORT).show()
            return
        }

        auth.signInWithEmailAndPassword(email, password)
            .addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    irAMenuPrincipal(false)
                } else {
                    Toast.makeText(this, "Error: ${task.exception?.message}", Toast.LENGTH_LONG).show()
                }
            }
    }

    private fun continuarComoInvitado() {
        // Anonymous sign-in needs no input, so a guest session starts at once, and on success the
        // menu receives esInvitado set to true.
        auth.signInAnonymously()
            .addOnSuccessListener {
                irAMenuPrincipal(true)
            }
            .addOnFailureListener { e ->
                Toast.makeText(this, "Error: ${e.message}", Toast.LENGTH_LONG).show()
            }
    }

    private fun irAMenuPrincipal(esInvitado: Boolean) {
        val intent = Intent(this, MenuPrincipalActivity::class.java)
        intent.putExtra("esInvitado", esInvitado)
        startActivity(intent)
        // Finishing removes this screen from the back stack, so pressing back in the menu does not
        // return to the login form.
        finish()
    }
}
