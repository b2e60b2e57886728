/*
 * Keeps a fixed catalog of eight achievements, advances their progress on game events and persists
 * it as JSON in the "LogrosPrefs" preferences under "logros_data". The constructor first defines
 * the catalog and then merges saved values into it by id, taking only progresoActual, desbloqueado
 * and fechaDesbloqueo from storage, so names, goals and categories always come from code.
 * actualizarProgreso and reiniciarProgreso change the Logro objects in place and then write the
 * whole list back. A Toast announces an unlock.
 */
package com.jalroto.trivialatina

import android.content.Context
import android.content.SharedPreferences
import android.widget.Toast
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class LogrosManager(private val context: Context) {

    private val prefs: SharedPreferences = context.getSharedPreferences(
        "LogrosPrefs",
        Context.MODE_PRIVATE
    )

    private val gson = Gson()
    /**
     * The same Logro objects are mutated in place, and obtenerLogros hands out this list itself,
     * so callers holding it see later changes.
     */
    private var logros: MutableList<Logro> = mutableListOf()

    init {
        // Order matters: cargarProgresoGuardado only updates entries already in the catalog, so
        // saved ids missing from it are ignored and new catalog entries keep their initial
        // progress.
        cargarLogrosIniciales()
        cargarProgresoGuardado()
    }

    private fun cargarLogrosIniciales() {
        // Definir todos los logros disponibles
        logros = mutableListOf(
            Logro(
                id = 1,
                nombre = "Sabio Mexicano",
                descripcion = "Responde 10 preguntas sobre México",
                icono = "ic_logro_mexico",
                color = "#FF6B6B",
                tipo = Logro.TipoLogro.CATEGORIA_COMPLETADA,
                meta = 10,
                categoria = "México",
            ),
            Logro(
                id = 2,
                nombre = "Rey de la Salsa",
                descripcion = "Responde 15 preguntas de música latina",
                icono = "ic_logro_salsa",
                color = "#4ECDC4",
                tipo = Logro.TipoLogro.PREGUNTAS_CORRECTAS,
                meta = 15,
            ),
            Logro(
                id = 3,
                nombre = "Embajador Latino",
                descripcion = "Explora 5 países diferentes",
                icono = "ic_logro_embajador",
                color = "#45B7D1",
                tipo = Logro.TipoLogro.PAIS_EXPLORADO,
                meta = 5,
            ),
            // Logros de preguntas correctas
            Logro(
                id = 4,
                nombre = "Maestro Cultural",
                descripcion = "Responde 50 preguntas correctas en total",
                icono = "ic_logro_maestro",
                color = "#96CEB4",
                tipo = Logro.TipoLogro.PREGUNTAS_CORRECTAS,
                meta = 50,
            ),
            // Logros de racha
            Logro(
                id = 5,
                nombre = "Estratega Legendario",
                descripcion = "Gana 10 partidas consecutivas",
                icono = "ic_logro_estratega",
                color = "#FECA57",
                tipo = Logro.TipoLogro.RACHA_VICTORIAS,
                meta = 10,
            ),
            // Logros de tiempo
            Logro(
                id = 6,
                nombre = "Explorador Incansable",
                descripcion = "Juega durante 60 minutos",
                icono = "ic_logro_explorador",
                color = "#FF9FF3",
                tipo = Logro.TipoLogro.TIEMPO_JUGADO,
                meta = 60,
            ),
            Logro(
                id = 7,
                nombre = "Conocedor de Historia",
                descripcion = "Completa la categoría de Historia",
                icono = "ic_logro_historia",
                color = "#54A0FF",
                tipo = Logro.TipoLogro.CATEGORIA_COMPLETADA,
                meta = 1,
                categoria = "Historia",
            ),
            Logro(
                id = 8,
                nombre = "Amante del Arte",
                descripcion = "Responde 20 preguntas de arte latino",
                icono = "ic_logro_arte",
                color = "#5F27CD",
                tipo = Logro.TipoLogro.PREGUNTAS_CORRECTAS,
                meta = 20,
            )
        )
    }

    /**
     * An achievement advances only if its tipo matches, it is still locked, and its categoria is
     * null or equals the argument ignoring case; e.g. (CATEGORIA_COMPLETADA, 1, "méxico") advances
     * id 1 but not id 7, and a null categoria argument skips every category-bound achievement.
     */
    fun actualizarProgreso(tipo: Logro.TipoLogro, incremento: Int = 1, categoria: String? = null) {
        var huboDesbloqueo = false
        var ultimoDesbloqueado: Logro? = null

        logros.forEach { logro ->
            if(logro.tipo == tipo && !logro.desbloqueado && (logro.categoria == null || logro.categoria.equals(categoria, true))) {
                // Example: progress 8, meta 10, incremento 3 gives 11, which unlocks it; the value
                // is then stored capped at 10.
                val nuevoProgreso = logro.progresoActual + incremento

                if(nuevoProgreso >= logro.meta) {
                    // ¡Logro desbloqueado!
                    huboDesbloqueo = true
                    // If one call unlocks several achievements, all are flagged and dated but only
                    // the last one in list order is announced.
                    ultimoDesbloqueado = logro
                    logro.desbloqueado = true
                    // The date is stored as a formatted text string, not as a timestamp.
                    logro.fechaDesbloqueo = SimpleDateFormat(
                        "dd/MM/yyyy",
                        Locale.getDefault()).
                    format(Date())
                }

                logro.progresoActual = nuevoProgreso.coerceAtMost(logro.meta)
            }
        }

        // Saves even when no achievement matched.
        guardarProgreso()

        // Mostrar notificación si hubo un nuevo logro
        if(huboDesbloqueo) {
            mostrarNotificacionLogro(ultimoDesbloqueado)
        }
    }

    fun obtenerLogros(): List<Logro> = logros
    /**
     * The two filters return new lists, unlike obtenerLogros.
     */
    fun obtenerLogrosDesbloqueados(): List<Logro> = logros.filter {it.desbloqueado}
    fun obtenerLogrosPorDesbloquear(): List<Logro> = logros.filter { !it.desbloqueado }

    private fun guardarProgreso() {
        // The whole list is serialized on each save; apply writes asynchronously, so the call does
        // not wait for the disk.
        val json = gson.toJson(logros)
        prefs.edit().putString("logros_data", json).apply()
    }

    private fun cargarProgresoGuardado() {
        // Null means nothing was saved yet, and the catalog's initial progress stays.
        val json = prefs.getString("logros_data", null)
        if (json != null) {
            // The TypeToken keeps the List<Logro> element type, which Gson needs to rebuild Logro
            // objects instead of generic maps.
            val tipo = object : TypeToken<List<Logro>>() {}.type
            val logrosGuardados: List<Logro> = gson.fromJson(json, tipo)

            // Actualizar cada logro con el progreso guardado
            logrosGuardados.forEach { logroGuardado ->
                logros.find { it.id == logroGuardado.id }?.apply {
                    progresoActual = logroGuardado.progresoActual
                    desbloqueado = logroGuardado.desbloqueado
                    fechaDesbloqueo = logroGuardado.fechaDesbloqueo
                }
            }
        }
    }

    /**
     * Nothing is shown when no achievement was passed in.
     */
    private fun mostrarNotificacionLogro(logroDesbloqueado: Logro?) {
        if(logroDesbloqueado != null) {
            Toast.makeText(
                context,
                "🎉 ¡Logro desbloqueado: ${logroDesbloqueado.nombre}!",
                Toast.LENGTH_LONG
            ).show()
        }
    }

    /**
     * Clears progress, unlock flag and date on every achievement, then persists, so the reset
     * survives a restart.
     */
    fun reiniciarProgreso() {
        logros.forEach { logro ->
            logro.progresoActual = 0
            logro.desbloqueado = false
            logro.fechaDesbloqueo = null
        }
        guardarProgreso()
    }
}
