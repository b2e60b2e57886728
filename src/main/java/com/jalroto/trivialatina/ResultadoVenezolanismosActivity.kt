/*
 * Shows the end-of-game result of the venezolanismos quiz from three integer extras in the
 * launching intent, and lets the player replay, go back to the main menu or share the score.
 * onCreate reads the extras once, hands them to mostrarResultado, then wires the buttons in
 * configurarBotones. The share handler reads the score again from the same intent. Each navigation
 * path starts a new activity and then finishes this one, so the result screen is not left in the
 * back stack.
 */
package com.jalroto.trivialatina

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

/**
 * Actividad de resultados del juego de venezolanismos
 */
class ResultadoVenezolanismosActivity : AppCompatActivity() {
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_resultado_venezolanismos)
        
        // Obtener datos del intent
        val puntaje = intent.getIntExtra("puntaje", 0)
        // Missing extras fall back to 0, so a launch without data shows "0/0 correctas".
        val totalPreguntas = intent.getIntExtra("totalPreguntas", 0)
        val preguntasCorrectas = intent.getIntExtra("preguntasCorrectas", 0)
        
        // Mostrar resultados
        mostrarResultado(puntaje, totalPreguntas, preguntasCorrectas)
        
        // Configurar botones
        configurarBotones()
    }
    
    private fun mostrarResultado(puntaje: Int, totalPreguntas: Int, preguntasCorrectas: Int) {
        val tvPuntaje = findViewById<TextView>(R.id.tvPuntajeFinal)
        val tvResumen = findViewById<TextView>(R.id.tvResumen)
        val tvMensaje = findViewById<TextView>(R.id.tvMensaje)
        
        tvPuntaje.text = "$puntaje Puntos"
        tvResumen.text = "$preguntasCorrectas/$totalPreguntas correctas"
        
        // Mensaje personalizado según el puntaje
        tvMensaje.text = when {
            puntaje >= 90 -> "🎉 ¡Excelente! Eres un experto en venezolanismos"
            puntaje >= 70 -> "👍 ¡Muy bien! Conoces bien la jerga venezolana"
            puntaje >= 50 -> "😊 Bien hecho, pero puedes mejorar"
            else -> "💪 Sigue practicando para aprender más venezolanismos"
        }
    }
    
    private fun configurarBotones() {
        findViewById<Button>(R.id.btnJugarOtraVez).setOnClickListener {
            // Iniciar nuevo juego
            val intent = Intent(this, JuegoVenezolanismosActivity::class.java)
            startActivity(intent)
            finish()
        }
        
        findViewById<Button>(R.id.btnMenuPrincipal).setOnClickListener {
            // Volver al menú principal
            val intent = Intent(this, MenuPrincipalActivity::class.java)
            startActivity(intent)
            finish()
        }
        
        findViewById<Button>(R.id.btnCompartir).setOnClickListener {
            compartirResultado()
        }
    }
    
    private fun compartirResultado() {
        val puntaje = intent.getIntExtra("puntaje", 0)
        val totalPreguntas = intent.getIntExtra("totalPreguntas", 0)
        
        // ACTION_SEND with text/plain offers the message to any app accepting plain text, and
        // createChooser shows a system picker with the given title.
        val shareIntent = Intent().apply {
            action = Intent.ACTION_SEND
            type = "text/plain"
            putExtra(
                Intent.EXTRA_TEXT,
                "🎯 Acabo de sacar $puntaje puntos en Venezolanisimo - Trivia Latina! ¿Te atreves a retarme?"
            )
        }
        startActivity(Intent.createChooser(shareIntent, "Compartir resultado"))
    }
    
    override fun onBackPressed() {
        super.onBackPressed()
        val intent = Intent(this, MenuPrincipalActivity::class.java)
        startActivity(intent)
        finish()
    }
}
