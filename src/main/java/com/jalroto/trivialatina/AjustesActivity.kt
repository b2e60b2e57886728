/*
 * Runs the settings screen for a signed-in Firebase user. onCreate binds every view, attaches
 * listeners, shows the account email and verification state, and then restores the saved
 * preferences. Account actions work on FirebaseAuth.currentUser and on that user's document in the
 * Firestore "usuarios" collection, keyed by uid. Changing the password and deleting the account
 * both reauthenticate with an email credential first. Audio, difficulty and question-count choices
 * go to the "ajustes" SharedPreferences file only when Guardar is pressed, and
 * cargarAjustesGuardados reads them back on the next open.
 */
package com.jalroto.trivialatina

import android.content.Intent
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.RadioGroup
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.google.firebase.auth.EmailAuthProvider
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore

/**
 * Keeps no state of its own beyond the Firebase handles and the view references. Every persistent
 * change goes to Firebase or to SharedPreferences.
 */
class AjustesActivity : AppCompatActivity() {
    private lateinit var auth: FirebaseAuth
    /**
     * Used only for documents under "usuarios" whose id is the current user's uid.
     */
    private lateinit var db: FirebaseFirestore

    // Vistas
    private lateinit var tvInfoUsuario: TextView
    private lateinit var tvEstadoVerificacion: TextView
    private lateinit var btnVerificarEmail: Button
    private lateinit var btnCambiarPassword: Button
    private lateinit var btnCerrarSesion: Button
    private lateinit var btnBorrarCuenta: Button
    private lateinit var switchMusica: Switch
    private lateinit var switchEfectos: Switch
    private lateinit var seekBarVolumenMusica: SeekBar
    private lateinit var seekBarVolumenEfectos: SeekBar
    private lateinit var tvVolumenMusica: TextView
    private lateinit var tvVolumenEfectos: TextView
    private lateinit var radioGroupDificultad: RadioGroup
    private lateinit var spinnerPreguntas: Spinner

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ajustes)

        auth = FirebaseAuth.getInstance()
        db = FirebaseFirestore.getInstance()

        // Must run first, because every lateinit view field is read by the calls that follow it.
        inicializarVistas()
        configurarListeners()
        cargarInformacionUsuario()
        // Runs after configurarListeners, so when it sets seekbar progress, onProgressChanged
        // refreshes the percentage labels. This happens whenever the restored value differs from
        // the current progress.
        cargarAjustesGuardados()
    }

    /**
     * Besides binding views, it fills the question-count spinner. The spinner positions are what
     * guardarAjustes and cargarAjustesGuardados translate to and from a question count.
     */
    private fun inicializarVistas() {
        tvInfoUsuario = findViewById(R.id.tvInfoUsuario)
        tvEstadoVerificacion = findViewById(R.id.tvEstadoVerificacion)
        btnVerificarEmail = findViewById(R.id.btnVerificarEmail)
        btnCambiarPassword = findViewById(R.id.btnCambiarPassword)
        btnCerrarSesion = findViewById(R.id.btnCerrarSesion)
        btnBorrarCuenta = findViewById(R.id.btnBorrarCuenta)
        switchMusica = findViewById(R.id.switchMusica)
        switchEfectos = findViewById(R.id.switchEfectos)
        seekBarVolumenMusica = findViewById(R.id.seekBarVolumenMusica)
        seekBarVolumenEfectos = findViewById(R.id.seekBarVolumenEfectos)
        tvVolumenMusica = findViewById(R.id.tvVolumenMusica)
        tvVolumenEfectos = findViewById(R.id.tvVolumenEfectos)
        radioGroupDificultad = findViewById(R.id.radioGroupDificultad)
        spinnerPreguntas = findViewById(R.id.spinnerPreguntas)

        // Configurar spinner de preguntas
        val opciones = arrayOf("5 preguntas", "10 preguntas", "15 preguntas", "20 preguntas")
        // Position i in opciones stands for (i + 1) * 5 questions, so position 0 is 5 and position
        // 3 is 20. The save and load code depend on this order.
        val adapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, opciones)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spinnerPreguntas.adapter = adapter
        spinnerPreguntas.setSelection(1) // 10 preguntas por defecto
    }

    /**
     * btnGuardar, btnVolver and btnReiniciarProgreso are looked up here inline and are not kept as
     * fields.
     */
    private fun configurarListeners() {
        // Botón verificar email
        btnVerificarEmail.setOnClickListener {
            verificarEmail()
        }

        // Botón cambiar contraseña
        btnCambiarPassword.setOnClickListener {
            cambiarPassword()
        }

        // Botón cerrar sesión
        btnCerrarSesion.setOnClickListener {
            cerrarSesion()
        }

        // Botón borrar cuenta
        btnBorrarCuenta.setOnClickListener {
            borrarCuenta()
        }

        // Seekbars de volumen
        seekBarVolumenMusica.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                // Ignores fromUser, so the label also updates when cargarAjustesGuardados sets
                // progress from code. For example, progress 80 shows "80%".
                tvVolumenMusica.text = "$progress%"
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {}
            override fun onStopTrackingTouch(seekBar: SeekBar?) {}
        })

        seekBarVolumenEfectos.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                tvVolumenEfectos.text = "$progress%"
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {}
            override fun onStopTrackingTouch(seekBar: SeekBar?) {}
        })

        // Botón guardar ajustes
        findViewById<Button>(R.id.btnGuardar).setOnClickListener {
            guardarAjustes()
        }

        // Botón volver
        findViewById<Button>(R.id.btnVolver).setOnClickListener {
            // Leaves without writing anything. Switch, seekbar, radio and spinner changes are
            // persisted only by guardarAjustes.
            finish()
        }

        // Botón reiniciar progreso
        findViewById<Button>(R.id.btnReiniciarProgreso).setOnClickListener {
            reiniciarProgreso()
        }
    }

    /**
     * If there is no signed-in user, nothing is changed and the views keep their layout text. The
     * verification state is read once here, from the cached user object.
     */
    private fun cargarInformacionUsuario() {
        val user = auth.currentUser
        user?.let {
            tvInfoUsuario.text = "Email: ${it.email}"

            if (it.isEmailVerified) {
                tvEstadoVerificacion.text = "\u2705 Email verificado"
                tvEstadoVerificacion.setTextColor(getColor(R.color.boton_verde))
                // A verified account cannot request another verification email from this screen.
                btnVerificarEmail.isEnabled = false
                btnVerificarEmail.text = "Email verificado"
            } else {
                tvEstadoVerificacion.text = "\u274c Email no verificado"
                tvEstadoVerificacion.setTextColor(getColor(R.color.boton_rojo))
                btnVerificarEmail.isEnabled = true
            }
        }
    }

    /**
     * Does nothing when no user is signed in. The result arrives asynchronously through the Task
     * listener on the main thread.
     */
    private fun verificarEmail() {
        val user = auth.currentUser
        user?.let {
            it.sendEmailVerification()
                .addOnCompleteListener { task ->
                    if (task.isSuccessful) {
                        Toast.makeText(this, "Email de verificación enviado", Toast.LENGTH_LONG).show()
                        // After a successful send, the button stays disabled for the rest of this
                        // activity instance, because cargarInformacionUsuario runs only in
                        // onCreate.
                        btnVerificarEmail.isEnabled = false
                        btnVerificarEmail.text = "Verificación enviada"
                    } else {
                        Toast.makeText(this, "Error: ${task.exception?.message}", Toast.LENGTH_LONG).show()
                    }
                }
        }
    }

    private fun cambiarPassword() {
        val builder = AlertDialog.Builder(this)
        builder.setTitle("Cambiar Contraseña")

        // Inflated without a parent. The dialog attaches it through setView, and the EditTexts are
        // looked up from this view when the button is clicked.
        val view = layoutInflater.inflate(R.layout.dialogo_cambiar_password, null)
        builder.setView(view)

        // AlertDialog dismisses itself when this button is pressed, so a failed validation closes
        // the dialog, and the user must reopen it to try again.
        builder.setPositiveButton("Cambiar") { _, _ ->
            val etPasswordActual = view.findViewById<EditText>(R.id.etPasswordActual)
            val etNuevaPassword = view.findViewById<EditText>(R.id.etNuevaPassword)
            val etConfirmarPassword = view.findViewById<EditText>(R.id.etConfirmarPassword)

            val passwordActual = etPasswordActual.text.toString()
            val nuevaPassword = etNuevaPassword.text.toString()
            val confirmarPassword = etConfirmarPassword.text.toString()

            if (validarCambioPassword(passwordActual, nuevaPassword, confirmarPassword)) {
                cambiarPasswordFirebase(passwordActual, nuevaPassword)
            }
        }

        builder.setNegativeButton("Cancelar", null)
        builder.show()
    }

    /**
     * Checks the rules in order and stops at the first failure, showing one toast. For example,
     * ("abc", "12345", "99999") fails on length (5 < 6) before the mismatch is checked. ("", "x",
     * "y") reports only the empty current password.
     */
    private fun validarCambioPassword(actual: String, nueva: String, confirmar: String): Boolean {
        when {
            actual.isEmpty() -> {
                Toast.makeText(this, "Ingresa tu contraseña actual", Toast.LENGTH_SHORT).show()
                return false
            }
            nueva.length < 6 -> {
                Toast.makeText(this, "La nueva contraseña debe tener al menos 6 caracteres", Toast.LENGTH_SHORT).show()
                return false
            }
            nueva != confirmar -> {
                Toast.makeText(this, "Las contraseñas no coinciden", Toast.LENGTH_SHORT).show()
                return false
            }
            else -> return true
        }
    }

    private fun cambiarPasswordFirebase(passwordActual: String, nuevaPassword: String) {
        val user = auth.currentUser
        // The empty-string fallback only keeps getCredential callable. The credential is used only
        // inside the user != null branch.
        val email = user?.email ?: ""

        // Re-autenticar usuario
        val credential = EmailAuthProvider.getCredential(email, passwordActual)

        if (user != null) {
            // Firebase requires a recent sign-in before updatePassword, so the old password is
            // checked first. updatePassword runs only if reauthentication succeeds.
            user.reauthenticate(credential)
                .addOnCompleteListener { reauthTask ->
                    if (reauthTask.isSuccessful) {
                        // Cambiar contraseña
                        user.updatePassword(nuevaPassword)
                            .addOnCompleteListener { updateTask ->
                                if (updateTask.isSuccessful) {
                                    Toast.makeText(this, "Contraseña cambiada exitosamente", Toast.LENGTH_SHORT).show()
                                } else {
                                    Toast.makeText(this, "Error: ${updateTask.exception?.message}", Toast.LENGTH_LONG).show()
                                }
                            }
                    } else {
                        // Every reauthentication failure, whatever its cause, is reported with
                        // this message.
                        Toast.makeText(this, "Contraseña actual incorrecta", Toast.LENGTH_SHORT).show()
                    }
                }
        }
    }

    private fun cerrarSesion() {
        AlertDialog.Builder(this)
            .setTitle("Cerrar Sesión")
            .setMessage("¿Estás seguro de que quieres cerrar sesión?")
            .setPositiveButton("Sí") { _, _ ->
                auth.signOut()
                val intent = Intent(this, SplashActivity::class.java)
                // NEW_TASK with CLEAR_TASK removes the existing back stack, so Back from
                // SplashActivity cannot return to this signed-out screen.
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                startActivity(intent)
                finish()
            }
            .setNegativeButton("No", null)
            .show()
    }

    /**
     * The first of two confirmations. Only the password dialog in
     * mostrarDialogoConfirmacionBorrado goes on to deletion.
     */
    private fun borrarCuenta() {
        AlertDialog.Builder(this)
            .setTitle("Eliminar Cuenta")
            .setMessage("¿Estás seguro de que quieres eliminar tu cuenta? Esta acción no se puede deshacer.")
            .setPositiveButton("Eliminar") { _, _ ->
                mostrarDialogoConfirmacionBorrado()
            }
            .setNegativeButton("Cancelar", null)
            .show()
    }

    private fun mostrarDialogoConfirmacionBorrado() {
        val builder = AlertDialog.Builder(this)
        builder.setTitle("Confirmar Eliminación")
        builder.setMessage("Para eliminar tu cuenta, ingresa tu contraseña:")

        val view = layoutInflater.inflate(R.layout.dialogo_confirmar_borrado, null)
        builder.setView(view)

        builder.setPositiveButton("Eliminar") { _, _ ->
            val etPassword = view.findViewById<EditText>(R.id.etPasswordConfirmacion)
            val password = etPassword.text.toString()

            // An empty password never reaches Firebase. Any non-empty value is checked by
            // reauthentication in eliminarCuentaFirebase.
            if (password.isNotEmpty()) {
                eliminarCuentaFirebase(password)
            } else {
                Toast.makeText(this, "Ingresa tu contraseña", Toast.LENGTH_SHORT).show()
            }
        }

        builder.setNegativeButton("Cancelar", null)
        builder.show()
    }

    /**
     * The steps run in sequence: reauthenticate, then delete the Firestore user document while
     * still signed in, then delete the Auth account. If the Firestore delete fails, the Auth
     * account is left in place and only an error toast is shown.
     */
    private fun eliminarCuentaFirebase(password: String) {
        val user = auth.currentUser
        val email = user?.email ?: ""

        val credential = EmailAuthProvider.getCredential(email, password)

        if (user != null) {
            user.reauthenticate(credential)
                .addOnCompleteListener { reauthTask ->
                    if (reauthTask.isSuccessful) {
                        // Eliminar datos de Firestore
                        db.collection("usuarios").document(user.uid)
                            .delete()
                            .addOnSuccessListener {
                                // Finalmente eliminar cuenta de Auth
                                user.delete()
                                    .addOnCompleteListener { deleteTask ->
                                        if (deleteTask.isSuccessful) {
                                            Toast.makeText(this, "Cuenta eliminada correctamente", Toast.LENGTH_LONG).show()
                                            val intent = Intent(this, SplashActivity::class.java)
                                            // The same back-stack clearing as in cerrarSesion,
                                            // because the deleted account has no screen to return
                                            // to.
                                            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                                            startActivity(intent)
                                            finish()
                                        } else {
                                            // By the time this runs, the Firestore document has
                                            // already been deleted, even though the Auth account
                                            // remains.
                                            Toast.makeText(this, "Error eliminando cuenta: ${deleteTask.exception?.message}", Toast.LENGTH_LONG).show()
                                        }
                                    }
                            }
                            .addOnFailureListener { e ->
                                Toast.makeText(this, "Error eliminando datos: ${e.message}", Toast.LENGTH_LONG).show()
                            }
                    } else {
                        // Shown for any reauthentication failure, not only a wrong password.
                        Toast.makeText(this, "Contraseña incorrecta", Toast.LENGTH_SHORT).show()
                    }
                }
        }
    }

    private fun reiniciarProgreso() {
        AlertDialog.Builder(this)
            .setTitle("Reiniciar Progreso")
            .setMessage("¿Estás seguro de que quieres reiniciar tu progreso? Se perderán todas tus estadísticas.")
            .setPositiveButton("Reiniciar") { _, _ ->
                val user = auth.currentUser
                // Does nothing when no user is signed in.
                user?.let { usuario ->
                    val datosReset = hashMapOf<String, Any>(
                        "puntuacionMaxima" to 0,
                        "partidasJugadas" to 0,
                        "logrosDesbloqueados" to listOf<String>(),
                        "preguntasAcertadas" to 0
                    )

                    // update rewrites only these four fields and leaves the rest of the document
                    // as it is. Firestore fails an update on a document that does not exist, and
                    // the failure listener then reports it.
                    db.collection("usuarios").document(usuario.uid)
                        .update(datosReset)
                        .addOnSuccessListener {
                            Toast.makeText(this, "Progreso reiniciado exitosamente", Toast.LENGTH_LONG).show()
                        }
                        .addOnFailureListener { e ->
                            Toast.makeText(this, "Error: ${e.message}", Toast.LENGTH_LONG).show()
                        }
                }
            }
            .setNegativeButton("Cancelar", null)
            .show()
    }

    /**
     * Reads the current state of every control and writes all six keys in one editor.
     * cargarAjustesGuardados relies on these keys appearing together.
     */
    private fun guardarAjustes() {
        val musicaActiva = switchMusica.isChecked
        val efectosActivos = switchEfectos.isChecked
        val volumenMusica = seekBarVolumenMusica.progress
        val volumenEfectos = seekBarVolumenEfectos.progress

        val dificultadId = radioGroupDificultad.checkedRadioButtonId
        // checkedRadioButtonId is -1 when no button is checked, and that case, like any unknown
        // id, is saved as "normal".
        val dificultad = when (dificultadId) {
            R.id.radioFacil -> "facil"
            R.id.radioNormal -> "normal"
            R.id.radioDificil -> "dificil"
            else -> "normal"
        }

        // This is a spinner index, not a count. It is converted below, so position 2 is stored as
        // (2 + 1) * 5 = 15.
        val numPreguntas = spinnerPreguntas.selectedItemPosition

        // Guardar donde el juego los lee
        getSharedPreferences("ajustes", MODE_PRIVATE).edit()
            .putBoolean("musicaActivada", musicaActiva).putInt("volumenMusica", volumenMusica)
            .putBoolean("efectosActivados", efectosActivos).putInt("volumenEfectos", volumenEfectos)
            .putString("dificultad", dificultad).putInt("preguntasPorRonda", (numPreguntas + 1) * 5)
            .apply()
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // the toast can appear before the file is written.
        Toast.makeText(this, "Ajustes guardados exitosamente", Toast.LENGTH_SHORT).show()
    }

    private fun cargarAjustesGuardados() {
        // Si aún no se han guardado ajustes, se quedan los valores por defecto
        val prefs = getSharedPreferences("ajustes", MODE_PRIVATE)
        // The presence of "dificultad" is taken to mean that guardarAjustes has run at least once.
        // Without it, the layout defaults and the spinner's position 1 stay.
        if (!prefs.contains("dificultad")) return
        switchMusica.isChecked = prefs.getBoolean("musicaActivada", true)
        seekBarVolumenMusica.progress = prefs.getInt("volumenMusica", 80)
        switchEfectos.isChecked = prefs.getBoolean("efectosActivados", true)
        seekBarVolumenEfectos.progress = prefs.getInt("volumenEfectos", 80)
        // Any stored string other than "facil" or "dificil" checks the normal button.
        radioGroupDificultad.check(when (prefs.getString("dificultad", "normal")) {
            "facil" -> R.id.radioFacil
            "dificil" -> R.id.radioDificil
            else -> R.id.radioNormal
        })
        // Inverts the save formula, so 15 / 5 - 1 = 2 and the default 10 gives position 1.
        spinnerPreguntas.setSelection(prefs.getInt("preguntasPorRonda", 10) / 5 - 1)
    }
}
