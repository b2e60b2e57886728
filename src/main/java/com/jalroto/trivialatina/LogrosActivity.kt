/*
 * Shows the achievements kept by LogrosManager as a scrollable list filtered three ways: all of
 * them, only unlocked ones, or only those still locked. onCreate builds the manager, binds the
 * views and filter buttons, then draws the first list. Each filter click sets filtroActual,
 * re-highlights the buttons and rebuilds the whole list from scratch, so filtroActual is the
 * single state that actualizarBotonesFiltro, mostrarLogros and mostrarMensajeVacio all read. Every
 * row is inflated from item_logro and coloured by the achievement's state.
 */
package com.jalroto.trivialatina

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

class LogrosActivity : AppCompatActivity() {

    /**
     * Built fresh in each onCreate, so saved progress is read from preferences every time the
     * screen is created.
     */
    private lateinit var logrosManager: LogrosManager
    private lateinit var containerLogros: LinearLayout
    private lateinit var btnTodos: Button
    private lateinit var btnDesbloqueados: Button
    private lateinit var btnProgreso: Button

    private var filtroActual = FiltroLogro.TODOS

    enum class FiltroLogro {
        TODOS, DESBLOQUEADOS, PROGRESO
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_logros)

        logrosManager = LogrosManager(this)

        // Must run first: mostrarLogros uses the lateinit containerLogros, which would throw if it
        // were not yet bound.
        configurarVistas()
        mostrarLogros()
    }

    private fun configurarVistas() {
        containerLogros = findViewById(R.id.containerLogros)
        btnTodos = findViewById(R.id.btnTodos)
        btnDesbloqueados = findViewById(R.id.btnDesbloqueados)
        btnProgreso = findViewById(R.id.btnProgreso)

        // Configurar botones de filtro
        btnTodos.setOnClickListener {
            // The filter is set before the two calls because both read filtroActual; the same
            // order is kept in the other two listeners.
            filtroActual = FiltroLogro.TODOS
            actualizarBotonesFiltro()
            mostrarLogros()
        }

        btnDesbloqueados.setOnClickListener {
            filtroActual = FiltroLogro.DESBLOQUEADOS
            actualizarBotonesFiltro()
            mostrarLogros()
        }

        btnProgreso.setOnClickListener {
            filtroActual = FiltroLogro.PROGRESO
            actualizarBotonesFiltro()
            mostrarLogros()
        }

        // Actualizar botón inicial
        actualizarBotonesFiltro()
    }

    /**
     * Dims all three buttons first so the one active before loses its highlight, then raises only
     * the current filter's button to full opacity.
     */
    private fun actualizarBotonesFiltro() {
        // Resetear todos los botones
        btnTodos.alpha = 0.6f
        btnDesbloqueados.alpha = 0.6f
        btnProgreso.alpha = 0.6f

        // Resaltar el botón activo
        when(filtroActual) {
            FiltroLogro.TODOS -> {
                btnTodos.alpha = 1f
            }
            FiltroLogro.DESBLOQUEADOS -> {
                btnDesbloqueados.alpha = 1f
            }
            FiltroLogro.PROGRESO -> {
                btnProgreso.alpha = 1f
            }
        }
    }

    private fun mostrarLogros() {
        // Clears the previous rows or empty message; without it, switching filters would append a
        // second list below the first.
        containerLogros.removeAllViews()

        // With 3 of the 8 achievements unlocked, DESBLOQUEADOS draws 3 rows and PROGRESO draws the
        // other 5.
        val logrosAMostrar = when (filtroActual) {
            FiltroLogro.TODOS -> logrosManager.obtenerLogros()
            FiltroLogro.DESBLOQUEADOS -> logrosManager.obtenerLogrosDesbloqueados()
            FiltroLogro.PROGRESO -> logrosManager.obtenerLogrosPorDesbloquear()
        }

        if (logrosAMostrar.isEmpty()) {
            mostrarMensajeVacio()
        } else {
            logrosAMostrar.forEach { logro ->
                agregarLogroALista(logro)
            }
        }
    }

    private fun agregarLogroALista(logro: Logro) {
        val inflater = LayoutInflater.from(this)
        // attachToRoot is false so the row gets the container's layout params but is only added
        // once, at the end of this method.
        val itemView = inflater.inflate(R.layout.item_logro, containerLogros, false)

        // Configurar vistas del item
        val ivIcono = itemView.findViewById<ImageView>(R.id.ivIconoLogro)
        val tvNombre = itemView.findViewById<TextView>(R.id.tvNombreLogro)
        val tvDescripcion = itemView.findViewById<TextView>(R.id.tvDescripcionLogro)
        val progressBar = itemView.findViewById<ProgressBar>(R.id.progressBarLogro)
        val tvProgreso = itemView.findViewById<TextView>(R.id.tvProgresoLogro)
        val ivDesbloqueado = itemView.findViewById<ImageView>(R.id.ivDesbloqueado)

        // Asignar datos
        tvNombre.text = logro.nombre
        tvDescripcion.text = logro.descripcion

        // Configurar progreso
        progressBar.max = logro.meta
        progressBar.progress = logro.progresoActual
        tvProgreso.text = "${logro.progresoActual}/${logro.meta}"

        // Estilos según estado
        if(logro.desbloqueado) {
            // Logro desbloqueado
            ivDesbloqueado.visibility = View.VISIBLE
            progressBar.progressTintList = ContextCompat.getColorStateList(this, R.color.boton_verde)
            tvNombre.setTextColor(ContextCompat.getColor(this, R.color.boton_verde))
        } else if(logro.estaCerca()) {
            // Logro cerca de completarse
            progressBar.progressTintList = ContextCompat.getColorStateList(this, R.color.boton_naranja)
            tvNombre.setTextColor(ContextCompat.getColor(this, R.color.boton_naranja))
        } else {
            // Logro en progreso
            progressBar.progressTintList = ContextCompat.getColorStateList(this, R.color.boton_azul)
            tvNombre.setTextColor(ContextCompat.getColor(this, R.color.texto_oscuro))
        }

        containerLogros.addView(itemView)
    }

    private fun mostrarMensajeVacio() {
        val mensajeView = TextView(this)
        mensajeView.text = when(filtroActual) {
            // PROGRESO is empty only when every achievement is unlocked, and DESBLOQUEADOS only
            // when none is.
            FiltroLogro.DESBLOQUEADOS -> "Aún no has desbloqueado logros"
            FiltroLogro.PROGRESO -> "¡Todos los logros están desbloqueados! 🎉"
            else -> "No hay logros para mostrar"
        }
        mensajeView.setTextColor(ContextCompat.getColor(mensajeView.context, R.color.texto_gris))
        mensajeView.textSize = 16f
        mensajeView.gravity = android.view.Gravity.CENTER
        // The top padding is in raw pixels, not dp.
        mensajeView.setPadding(0, 100, 0, 0)
        containerLogros.addView(mensajeView)
    }

    private fun obtenerIconoLogro(nombreIcono: String): Int {
        // Mapear nombres de iconos a recursos drawable
        return when(nombreIcono) {
            "ic_logro_mexico" -> R.drawable.ic_logro_default
            "ic_logro_salsa" -> R.drawable.ic_logro_default
            else -> R.drawable.ic_logro_default
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        finish() // Cerrar esta actividad
    }
}
