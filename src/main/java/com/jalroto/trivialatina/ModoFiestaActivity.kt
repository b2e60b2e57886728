/*
 * Lets a player host a new party room or join one by a six-character code, then opens
 * SalaEsperaActivity with the room code, a host flag and the player id as extras. Creating builds
 * a host Jugador, has SalaManager create the room, swaps the create/join layout for the
 * created-room layout and shows a dialog that offers to share the code. Joining checks the code's
 * length, that the room exists and can be read, and an eight-player cap before SalaManager adds
 * the player. codigoSalaActual is the state both paths share: it is set on success and read by
 * sharing and by waiting-room navigation.
 */
package com.jalroto.trivialatina

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

class ModoFiestaActivity : AppCompatActivity() {
    
    /**
     * Built in onCreate with this activity as its argument; every room lookup, creation and join
     * goes through it.
     */
    private lateinit var salaManager: SalaManager
    
    // UI Components
    private lateinit var btnCrearSala: Button
    private lateinit var btnUnirseSala: Button
    private lateinit var etCodigoSala: EditText
    private lateinit var btnVolverFiesta: Button
    private lateinit var btnCompartirCodigo: Button
    private lateinit var btnIrSalaEspera: Button
    private lateinit var tvCodigoSala: TextView
    private lateinit var layoutCrearUnirse: LinearLayout
    private lateinit var layoutSalaCreada: LinearLayout
    
    /**
     * Empty until a create or join succeeds, and onBackPressed clears it again. Sharing or opening
     * the waiting room before a success passes an empty code.
     */
    private var codigoSalaActual = ""
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_modo_fiesta)

        
        salaManager = SalaManager(this)
        
        // Views are bound first because configurarListeners reads these lateinit fields. Calling
        // the two in the other order would throw UninitializedPropertyAccessException.
        configurarVistas()
        configurarListeners()
    }
    
    private fun configurarVistas() {
        btnCrearSala = findViewById(R.id.btnCrearSala)
        btnUnirseSala = findViewById(R.id.btnUnirseSala)
        etCodigoSala = findViewById(R.id.etCodigoSala)
        btnVolverFiesta = findViewById(R.id.btnVolverFiesta)
        btnCompartirCodigo = findViewById(R.id.btnCompartirCodigo)
        btnIrSalaEspera = findViewById(R.id.btnIrSalaEspera)
        tvCodigoSala = findViewById(R.id.tvCodigoSala)
        layoutCrearUnirse = findViewById(R.id.layoutCrearUnirse)
        layoutSalaCreada = findViewById(R.id.layoutSalaCreada)
    }
    
    private fun configurarListeners() {
        btnCrearSala.setOnClickListener {
            crearNuevaSala()
        }
        
        btnUnirseSala.setOnClickListener {
            unirseASalaExistente()
        }
        
        btnVolverFiesta.setOnClickListener {
            onBackPressed()
        }
        
        btnCompartirCodigo.setOnClickListener {
            compartirCodigoSala()
        }
        
        btnIrSalaEspera.setOnClickListener {
            irASalaEspera()
        }
        
        // Validar código en tiempo real
        etCodigoSala.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            // Enables joining only when the trimmed text is exactly 6 characters, so " abc123 "
            // qualifies. Any other length disables the button and dims it to 0.6 alpha.
            override fun afterTextChanged(s: Editable?) {
                val codigo = s.toString().trim()
                btnUnirseSala.isEnabled = codigo.length == 6
                btnUnirseSala.alpha = if (codigo.length == 6) 1.0f else 0.6f
            }
        })
    }
    
    private fun crearNuevaSala() {
        try {
            btnCrearSala.text = "Creando sala..."
            btnCrearSala.isEnabled = false
            
            // The host is marked with esAnfitrion = true. Its id and display name come from the
            // random helpers at the end of the class.
            val jugadorAnfitrion = Jugador(
                id = generarIdJugador(),
                nombre = obtenerNombreJugador(),
                esAnfitrion = true,
                0
            )
            
            // A null result means the room was not created. Both this branch and the catch
            // re-enable the button so the user can try again.
            val nuevaSala = salaManager.crearSala(jugadorAnfitrion)
            
            if (nuevaSala != null) {
                codigoSalaActual = nuevaSala.codigo
                mostrarSalaCreada(nuevaSala.codigo)
                mostrarDialogoSalaCreada(nuevaSala.codigo)
            } else {
                Toast.makeText(this, "❌ Error al crear la sala", Toast.LENGTH_SHORT).show()
                resetearBotonCrear()
            }
            
        } catch (e: Exception) {
            Toast.makeText(this, "❌ Error: ${e.message}", Toast.LENGTH_SHORT).show()
            resetearBotonCrear()
        }
    }
    
    private fun unirseASalaExistente() {
        // Trimmed like the text watcher and upper-cased, so a typed "abc123" is looked up as
        // "ABC123".
        val codigo = etCodigoSala.text.toString().trim().uppercase()
        
        if (codigo.length != 6) {
            Toast.makeText(this, "❌ El código debe tener 6 dígitos", Toast.LENGTH_SHORT).show()
            return
        }
        
        // The button stays disabled during the checks below. Every failure branch calls
        // resetearBotonUnirse; the success branch leaves it disabled while navigating away.
        btnUnirseSala.text = "Uniéndose..."
        btnUnirseSala.isEnabled = false
        
        if (!salaManager.salaExiste(codigo)) {
            Toast.makeText(this, "❌ Sala no encontrada", Toast.LENGTH_SHORT).show()
            resetearBotonUnirse()
            return
        }
        
        val sala = salaManager.obtenerSala(codigo)
        if (sala == null) {
            Toast.makeText(this, "❌ Sala no disponible", Toast.LENGTH_SHORT).show()
            resetearBotonUnirse()
            return
        }
        
        // The cap is inclusive: a room with 7 players accepts one more, and a room with 8 rejects
        // the join.
        if (sala.jugadores.size >= 8) {
            Toast.makeText(this, "❌ La sala está llena (máximo 8 jugadores)", Toast.LENGTH_SHORT).show()
            resetearBotonUnirse()
            return
        }
        
        val nuevoJugador = Jugador(
            id = generarIdJugador(),
            nombre = obtenerNombreJugador(),
            esAnfitrion = false,
            0
        )
        
        // codigoSalaActual is updated only when SalaManager returns a non-null result. A failed
        // join leaves whatever value it already held.
        val jugadorUnido = salaManager.unirseASala(codigo, nuevoJugador)
        
        if (jugadorUnido != null) {
            codigoSalaActual = codigo
            // Passes the locally generated id, because a guest has no stored anfitrion field to
            // look up.
            irASalaEsperaInvitado(nuevoJugador.id)
        } else {
            Toast.makeText(this, "❌ No se pudo unir a la sala", Toast.LENGTH_SHORT).show()
            resetearBotonUnirse()
        }
    }
    
    private fun mostrarSalaCreada(codigo: String) {
        tvCodigoSala.text = codigo
        
        layoutCrearUnirse.visibility = android.view.View.GONE
        layoutSalaCreada.visibility = android.view.View.VISIBLE
        
        // Re-enables the create button even though its layout is now hidden, so it works again if
        // back returns to the chooser.
        resetearBotonCrear()
    }
    
    private fun mostrarDialogoSalaCreada(codigo: String) {
        // The dialog is not cancelable, so the user must pick Share or Continue. Both choices
        // leave the created-room layout on screen.
        val dialog = AlertDialog.Builder(this)
            .setTitle("🎉 ¡Sala Creada!")
            .setMessage("Tu código de sala es:\n\n**$codigo**\n\nComparte este código con tus amigos para que se unan a la fiesta.")
            .setPositiveButton("📤 Compartir") { _, _ ->
                compartirCodigoSala()
            }
            .setNegativeButton("🚀 Continuar") { _, _ ->
                // El usuario seguirá viendo la interfaz con el código
            }
            .setCancelable(false)
            .create()
        
        dialog.show()
    }
    
    private fun compartirCodigoSala() {
        // An ACTION_SEND text/plain intent wrapped in a chooser lets any app that accepts text
        // receive it. The code is read from codigoSalaActual when the button is pressed.
        val shareIntent = Intent().apply {
            action = Intent.ACTION_SEND
            type = "text/plain"
            putExtra(
                Intent.EXTRA_SUBJECT,
                "¡Únete a mi Trivia Latina! 🎉"
            )
            putExtra(
                Intent.EXTRA_TEXT,
                "¡Hola! Te invito a jugar Trivia Latina conmigo 🎪\n\n" +
                "🔑 Código de sala: $codigoSalaActual\n\n" +
                "Descarga la app y únete a la diversión:\n" +
                "https://play.google.com/store/apps/details?id=com.jalroto.trivialatina\n\n" +
                "¡Te espero! 🎯"
            )
        }
        
        startActivity(
            Intent.createChooser(
                shareIntent,
                "Compartir código de sala"
            )
        )
    }
    
    private fun irASalaEspera() {
        val intent = Intent(this, SalaEsperaActivity::class.java).apply {
            putExtra("codigo_sala", codigoSalaActual)
            putExtra("es_anfitrion", true)
            // The host's id is read back from the stored room's anfitrion field. If obtenerSala
            // returns null, the extra is null.
            putExtra("id_jugador", salaManager.obtenerSala(codigoSalaActual)?.anfitrion)
        }
        startActivity(intent)
    }
    
    private fun irASalaEsperaInvitado(idJugador: String) {
        val intent = Intent(this, SalaEsperaActivity::class.java).apply {
            putExtra("codigo_sala", codigoSalaActual)
            putExtra("es_anfitrion", false)
            putExtra("id_jugador", idJugador)
        }
        startActivity(intent)
    }
    
    private fun resetearBotonCrear() {
        btnCrearSala.text = "Crear Sala"
        btnCrearSala.isEnabled = true
    }
    
    private fun resetearBotonUnirse() {
        btnUnirseSala.text = "Unirse a Sala"
        btnUnirseSala.isEnabled = true
    }
    
    private fun obtenerNombreJugador(): String {
        // Nombres generados automáticamente
        val nombres = listOf(
            "TriviaMaster", "SabioLatino", "Curioso", "Aventurero", "Explorador"
        )
        // Appends a number from 1 to 99 to a random base, e.g. "Curioso" + 42 gives "Curioso42".
        // Names can repeat across players.
        return nombres.random() + (1..99).random()
    }
    
    private fun generarIdJugador(): String {
        // Combines the millisecond clock with a random number from 1000 to 9999. Two ids made in
        // the same millisecond clash only if the random parts match too.
        return "jugador_${System.currentTimeMillis()}_${(1000..9999).random()}"
    }
    
    override fun onBackPressed() {
        // The first back press from the created-room view only returns to the create/join view and
        // clears the code. A back press from the chooser calls super, starts MenuPrincipalActivity
        // and finishes this activity.
        if (layoutSalaCreada.visibility == android.view.View.VISIBLE) {
            // Si estamos en la vista de sala creada, volver a crear/unirse
            layoutSalaCreada.visibility = android.view.View.GONE
            layoutCrearUnirse.visibility = android.view.View.VISIBLE
            codigoSalaActual = ""
        } else {
            super.onBackPressed()
            val intent = Intent(this, MenuPrincipalActivity::class.java)
            startActivity(intent)
            finish()
        }
    }
}
