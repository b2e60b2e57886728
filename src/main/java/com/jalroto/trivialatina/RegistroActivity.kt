/*
 * Registers a new account. It first checks the email, password and confirmation locally, then
 * creates the user with FirebaseAuth. It then writes a usuarios/<uid> document in Firestore
 * holding zeroed stats and an empty achievement list. Only when that write succeeds does it open
 * MenuPrincipalActivity without an esInvitado extra and finish. If creation or the write fails,
 * the screen stays open with an error toast, and after a failed write the auth account already
 * exists.
 */
package com.jalroto.trivialatina

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore

class RegistroActivity : AppCompatActivity() {

    private lateinit var auth: FirebaseAuth
    private lateinit var db: FirebaseFirestore
    private lateinit var etEmail: EditText
    private lateinit var etPassword: EditText
    private lateinit var etConfirmarPassword: EditText

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_registro)

        auth = FirebaseAuth.getInstance()
        db = FirebaseFirestore.getInstance()
        etEmail = findViewById(R.id.etEmail)
        etPassword = findViewById(R.id.etPassword)
        etConfirmarPassword = findViewById(R.id.etConfirmarPassword)

        findViewById<Button>(R.id.btnRegistrar).setOnClickListener {
            registrar()
        }
    }

    private fun registrar() {
        val email = etEmail.text.toString().trim()
        val password = etPassword.text.toString()
        val confirmarPassword = etConfirmarPassword.text.toString()

        // The checks below show their own toast when they fail, so this method only has to skip
        // the Firebase call.
        if (validarRegistro(email, password, confirmarPassword)) {
            // On success the returned user's uid becomes the key of the stats document. If the
            // result has no user, nothing further happens and the screen stays as it is.
            auth.createUserWithEmailAndPassword(email, password)
                .addOnSuccessListener { resultado ->
                    resultado.user?.let { crearDocumentoUsuario(it.uid) }
                }
                .addOnFailureListener { e ->
                    Toast.makeText(this, "Error: ${e.message}", Toast.LENGTH_LONG).show()
                }
        }
    }

    /**
     * The checks run in order and only the first failure is reported. For example, password "abc"
     * with confirmation "abd" gets the six-character message, not the mismatch one.
     */
    private fun validarRegistro(email: String, password: String, confirmar: String): Boolean {
        when {
            email.isEmpty() || password.isEmpty() -> {
                Toast.makeText(this, "Ingresa tu email y contraseña", Toast.LENGTH_SHORT).show()
                return false
            }
            password.length < 6 -> {
                Toast.makeText(this, "La contraseña debe tener al menos 6 caracteres", Toast.LENGTH_SHORT).show()
                return false
            }
            password != confirmar -> {
                Toast.makeText(this, "Las contraseñas no coinciden", Toast.LENGTH_SHORT).show()
                return false
            }
            else -> return true
        }
    }

    private fun crearDocumentoUsuario(uid: String) {
        // Each counter starts at 0 and the achievement list starts empty, so the stored document
        // always has all four fields.
        val datosUsuario = hashMapOf<String, Any>(
            "puntuacionMaxima" to 0, "partidasJugadas" to 0,
            "logrosDesbloqueados" to listOf<String>(), "preguntasAcertadas" to 0
        )

        // The document id is the auth uid, which links this stats record to the account. Calling
        // set replaces any document already stored at that path.
        db.collection("usuarios").document(uid)
            .set(datosUsuario)
            .addOnSuccessListener {
                Toast.makeText(this, "¡Cuenta creada exitosamente!", Toast.LENGTH_SHORT).show()
                startActivity(Intent(this, MenuPrincipalActivity::class.java))
                finish()
            }
            .addOnFailureListener { e ->
                Toast.makeText(this, "Error: ${e.message}", Toast.LENGTH_LONG).show()
            }
    }
}
