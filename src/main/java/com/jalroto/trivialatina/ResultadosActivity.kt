/*
 * Shows the end-of-game results screen, using the score and question count passed in the launching
 * Intent and the best score kept in the "TriviaPrefs" preferences. onCreate reads these values
 * into fields, draws the interface with the stored record, wires the buttons, and only then
 * compares the score with the record and saves it. Because of that order, the record label first
 * shows the old record and is overwritten if the score beats it. The share text reads the fields
 * when tapped, after onCreate, so it includes any updated record.
 */
package com.jalroto.trivialatina

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

class ResultadosActivity : AppCompatActivity() {

    private lateinit var prefs: SharedPreferences
    /**
     * Score of the game that just ended, taken from the "puntuacion" extra and 0 if it is absent.
     */
    private var puntuacionActual = 0
    private var recordActual = 0
    /**
     * Falls back to 5 when the "totalPreguntas" extra is missing, and is used as the divisor for
     * the percentage and as the progress bar maximum.
     */
    private var totalPreguntas = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_resultados)

        prefs = getSharedPreferences("TriviaPrefs", Context.MODE_PRIVATE)

        // Obtener datos del intent
        puntuacionActual = intent.getIntExtra("puntuacion", 0)
        totalPreguntas = intent.getIntExtra("totalPreguntas", 5)
        // Read before actualizarRecord runs, so configurarInterfaz displays the previous best.
        recordActual = prefs.getInt("record_global", 0)

        configurarInterfaz()
        configurarBotones()
        actualizarRecord()
    }

    private fun configurarInterfaz() {
        val ivResultado = findViewById<ImageView>(R.id.ivResultado)
        val tvMensaje = findViewById<TextView>(R.id.tvMensaje)
        val tvPuntuacionActual = findViewById<TextView>(R.id.tvPuntuacionActual)
        val tvRecord = findViewById<TextView>(R.id.tvRecord)
        val progressBar = findViewById<ProgressBar>(R.id.progressBar)
        val tvDatoDia = findViewById<TextView>(R.id.tvDatoDia)

        // Calcular porcentaje
        val porcentaje = if (totalPreguntas > 0) (puntuacionActual * 100) / totalPreguntas else 0

        // Configurar según desempeño
        when {
            // Branches are checked top to bottom, so 80 or more takes green and the "correcto"
            // icon, 60 to 79 takes blue, and anything lower takes red and the "incorrecto" icon.
            porcentaje >= 80 -> {
                tvMensaje.text = "¡Excelente!"
                ivResultado.setImageResource(R.drawable.ic_correcto)
                ivResultado.setColorFilter(ContextCompat.getColor(this, R.color.boton_verde))
                progressBar.progressTintList = ContextCompat.getColorStateList(this, R.color.boton_verde)
            }
            porcentaje >= 60 -> {
                tvMensaje.text = "¡Bien hecho!"
                ivResultado.setImageResource(R.drawable.ic_correcto)
                ivResultado.setColorFilter(ContextCompat.getColor(this, R.color.boton_azul))
                progressBar.progressTintList = ContextCompat.getColorStateList(this, R.color.boton_azul)
            }
            else -> {
                tvMensaje.text = "¡Sigue practicando!"
                ivResultado.setImageResource(R.drawable.ic_incorrecto)
                ivResultado.setColorFilter(ContextCompat.getColor(this, R.color.boton_rojo))
                progressBar.progressTintList = ContextCompat.getColorStateList(this, R.color.boton_rojo)
            }
        }

        // Mostrar datos
        tvPuntuacionActual.text = "$puntuacionActual de $totalPreguntas"
        tvRecord.text = "Tu récord: $recordActual"

        // Configurar progress bar
        progressBar.max = totalPreguntas
        progressBar.progress = puntuacionActual

        // Dato curioso del día
        tvDatoDia.text = obtenerDatoDelDia()
    }

    private fun configurarBotones() {
        findViewById<Button>(R.id.btnConfirmar).setOnClickListener {
            val intent = Intent(this, MenuPrincipalActivity::class.java)
            // CLEAR_TOP with SINGLE_TOP reuses an existing menu instance in the task and removes
            // the activities above it; finishAffinity then closes this activity and those below it
            // that share its affinity.
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            startActivity(intent)
            finishAffinity()
        }

        findViewById<Button>(R.id.btnVolverJugar).setOnClickListener {
            val intent = Intent(this, MainActivity::class.java)
            // If MainActivity is already in the back stack, the screens above it are cleared and
            // that instance receives the new Intent instead of a fresh copy being created.
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            startActivity(intent)
            finish()
        }

        findViewById<Button>(R.id.btnCompartir).setOnClickListener {
            compartirResultados()
        }
    }

    /**
     * Saves only a strictly higher score, so a tie keeps the stored value; apply() writes the
     * preference asynchronously.
     */
    private fun actualizarRecord() {
        if (puntuacionActual > recordActual) {
            recordActual = puntuacionActual
            prefs.edit().putInt("record_global", recordActual).apply()
            // The celebration text appears only for a positive score, so the label keeps the
            // configurarInterfaz text otherwise.
            if (puntuacionActual > 0) {
                findViewById<TextView>(R.id.tvRecord).text = "¡Nuevo récord: $recordActual! 🎉"
            }
        }
    }

    private fun obtenerDatoDelDia(): String {
        val datos = listOf(
            "La cultura latina es una de las más ricas y diversas del mundo",
            "El español es el segundo idioma más hablado del mundo",
            "América Latina tiene más de 20 países y territorios",
            "La gastronomía latina es Patrimonio Cultural Inmaterial de la Humanidad",
            "El tango argentino y la salsa son bailes de origen latino",
            "Gabriel García Márquez es uno de los escritores latinos más reconocidos"
        )
        // Picks a random entry each time the interface is built, so recreating the activity can
        // show a different fact.
        return datos.random()
    }

    private fun compartirResultados() {
        val intentCompartir = Intent()
        intentCompartir.action = Intent.ACTION_SEND
        intentCompartir.type = "text/plain"
        intentCompartir.putExtra(
            Intent.EXTRA_TEXT,
            "¡Acabo de obtener $puntuacionActual de $totalPreguntas en Trivia Latina! 🎯 Mi récord es $recordActual. ¿Te atreves a retarme?"
        )
        intentCompartir.putExtra(Intent.EXTRA_SUBJECT, "Mi resultado en Trivia Latina")
        // Wrapping the send Intent in a chooser shows the app picker every time rather than
        // reusing a default handler.
        startActivity(Intent.createChooser(intentCompartir, "Compartir resultado"))
    }

    /**
     * Back sends the user to the menu, reusing its existing instance as the confirm button does,
     * and finishes this screen before running the default handling.
     */
    override fun onBackPressed() {
        val intent = Intent(this, MenuPrincipalActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        startActivity(intent)
        finish()
        super.onBackPressed()
    }
}
