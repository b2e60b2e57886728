/*
 * Keeps game rooms in a map keyed by a six-digit code and persists the whole map as one JSON
 * string in SharedPreferences. Every public method first reloads that map from storage, and the
 * mutating ones then write it back, so the stored JSON is the source of truth between calls. Each
 * update stores a copied Sala in place of the old entry. Each load also drops rooms whose
 * tiempoInicio is more than two hours old.
 */
package com.jalroto.trivialatina

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.util.Random

class SalaManager(private val context: Context) {

    /**
     * Private preferences file; every room lives inside the single JSON string stored under
     * SALAS_KEY.
     */
    private val prefs: SharedPreferences = context.getSharedPreferences("SalasPrefs", Context.MODE_PRIVATE)
    private val gson = Gson()
    private val SALAS_KEY = "salas_activas"

    companion object {
        /**
         * 2 * 60 * 60 * 1000 = 7,200,000 ms, which is two hours; it fits in an Int and is compared
         * against tiempoInicio.
         */
        private const val SALA_DURACION_MAXIMA = 2 * 60 * 60 * 1000
    }

    /**
     * In-memory cache that is replaced on every load and may be swapped for a new empty map if
     * loading fails.
     */
    private var salasActivas: MutableMap<String, Sala> = mutableMapOf()

    init {
        cargarSalasGuardadas()
    }

    fun crearSala(anfitrion: Jugador): Sala {
        // Reloading first lets generarCodigoSala check uniqueness against rooms saved since the
        // last call.
        cargarSalasGuardadas()
        val codigoSala = generarCodigoSala()
        // The host is the only player, the state is ESPERANDO and there are no questions yet;
        // tiempoInicio starts the two-hour expiry clock.
        val sala = Sala(
            codigo = codigoSala,
            anfitrion = anfitrion.id,
            jugadores = mutableListOf(anfitrion),
            estado = Sala.EstadoSala.ESPERANDO,
            preguntas = emptyList(),
            tiempoInicio = System.currentTimeMillis()
        )

        salasActivas[codigoSala] = sala
        guardarSalas()

        println("DEBUG: Sala creada - Código: $codigoSala, Jugadores: ${sala.jugadores.size}")
        return sala
    }

    /**
     * Returns the updated room, or the same room unchanged if the player id is already in it;
     * returns null when the code is unknown or the room is full.
     */
    fun unirseASala(codigo: String, jugador: Jugador): Sala? {
        cargarSalasGuardadas()
        val sala = salasActivas[codigo]

        if (sala != null) {
            // The capacity check runs before the duplicate check, so a player already in a room of
            // 8 gets null. A room of 7 accepts an eighth player.
            if (sala.jugadores.size < 8) {
                val jugadoresActualizados = sala.jugadores.toMutableList()

                if (jugadoresActualizados.any { it.id == jugador.id }) {
                    println("DEBUG: Jugador ya está en la sala")
                    return sala
                }

                jugadoresActualizados.add(jugador)
                val salaActualizada = sala.copy(jugadores = jugadoresActualizados)
                salasActivas[codigo] = salaActualizada
                guardarSalas()

                println("DEBUG: Jugador ${jugador.nombre} se unió a sala $codigo - Total: ${salaActualizada.jugadores.size}")
                return salaActualizada
            } else {
                println("DEBUG: Sala $codigo está llena")
            }
        }

        return null
    }

    fun abandonarSala(codigo: String, jugadorId: String): Boolean {
        cargarSalasGuardadas()
        val sala = salasActivas[codigo] ?: return false

        // Drops every entry with this id, and leaves the list unchanged if the id is absent.
        val jugadoresRestantes = sala.jugadores.filter { it.id != jugadorId }.toMutableList()

        // When the last player leaves, the room is deleted instead of being kept empty.
        if (jugadoresRestantes.isEmpty()) {
            salasActivas.remove(codigo)
            println("DEBUG: Sala $codigo eliminada (vacía)")
        } else {
            // If the host leaves, the first remaining player in list order becomes host.
            val nuevoAnfitrion = if (jugadorId == sala.anfitrion) {
                println("DEBUG: Nuevo anfitrión asignado en sala $codigo")
                jugadoresRestantes.first().id
            } else sala.anfitrion

            val salaActualizada = sala.copy(
                anfitrion = nuevoAnfitrion,
                jugadores = jugadoresRestantes
            )
            salasActivas[codigo] = salaActualizada
            println("DEBUG: Jugador $jugadorId abandonó sala $codigo - Restantes: ${jugadoresRestantes.size}")
        }

        // Persists in both branches; the method returns false only when the code is unknown.
        guardarSalas()
        return true
    }

    fun iniciarJuego(codigo: String, preguntas: List<Pregunta>): Boolean {
        cargarSalasGuardadas()
        val sala = salasActivas[codigo] ?: return false

        // Resetting tiempoInicio here also restarts the two-hour expiry for the room.
        val salaJuego = sala.copy(
            estado = Sala.EstadoSala.EN_JUEGO,
            preguntas = preguntas,
            tiempoInicio = System.currentTimeMillis()
        )

        salasActivas[codigo] = salaJuego
        guardarSalas()

        println("DEBUG: Juego iniciado en sala $codigo")
        return true
    }

    fun registrarRespuesta(codigo: String, jugadorId: String, indicePregunta: Int, esCorrecta: Boolean, inicioPregunta: Long): Boolean {
        cargarSalasGuardadas()
        val sala = salasActivas[codigo] ?: return false

        val indiceJugador = sala.jugadores.indexOfFirst { it.id == jugadorId }
        // An unknown player makes the method return false without saving anything.
        if (indiceJugador == -1) return false

        val jugador = sala.jugadores[indiceJugador]
        var nuevaPuntuacion = jugador.puntuacion

        if (esCorrecta) {
            nuevaPuntuacion += 10
            // Bonus por rapidez: hasta 5 puntos según los segundos transcurridos desde que se mostró la pregunta
            val bonus = (5 - (System.currentTimeMillis() - inicioPregunta) / 1000).coerceAtLeast(0)
            // Elapsed time uses integer division on Longs. An answer after 2300 ms gives 5 - 2 =
            // 3, for 13 points. An answer after 7000 ms gives -2, which becomes 0, for 10 points.
            nuevaPuntuacion += bonus.toInt()
        }

        // ultimaRespuesta is updated for wrong answers as well, even though the score does not
        // change.
        val jugadorActualizado = jugador.copy(
            puntuacion = nuevaPuntuacion,
            ultimaRespuesta = System.currentTimeMillis()
        )

        val jugadoresActualizados = sala.jugadores.toMutableList()
        jugadoresActualizados[indiceJugador] = jugadorActualizado

        val salaActualizada = sala.copy(jugadores = jugadoresActualizados)
        salasActivas[codigo] = salaActualizada
        guardarSalas()

        return true
    }

    private fun generarCodigoSala(): String {
        val random = Random()
        var codigo: String

        do {
            // nextInt(900000) yields 0..899999, so codes fall in 100000..999999 and always have
            // six digits.
            codigo = (100000 + random.nextInt(900000)).toString()
        } while (salasActivas.containsKey(codigo))

        return codigo
    }

    /**
     * Runs at the end of every load, so any public call can remove expired rooms.
     */
    private fun limpiarSalasAntiguas() {
        val ahora = System.currentTimeMillis()
        val salasAEliminar = mutableListOf<String>()

        for ((codigo, sala) in salasActivas) {
            if (ahora - sala.tiempoInicio > SALA_DURACION_MAXIMA) {
                salasAEliminar.add(codigo)
                println("DEBUG: Eliminando sala antigua: $codigo")
            }
        }

        // Codes are collected during the loop and removed afterwards, so the map is not modified
        // while it is being iterated.
        salasAEliminar.forEach { salasActivas.remove(it) }

        if (salasAEliminar.isNotEmpty()) {
            // Saves only when something was removed, which avoids a write on every read.
            guardarSalas()
        }
    }

    private fun guardarSalas() {
        try {
            val json = gson.toJson(salasActivas)
            // apply() writes asynchronously; a failure in serialization is only logged.
            prefs.edit()
                .putString(SALAS_KEY, json)
                .apply()

            println("DEBUG: Salas guardadas - Total: ${salasActivas.size}")
        } catch (e: Exception) {
            println("DEBUG: Error guardando salas: ${e.message}")
        }
    }

    private fun cargarSalasGuardadas() {
        try {
            // When the key is absent, "{}" parses to an empty map; a null from Gson also falls
            // back to empty.
            val json = prefs.getString(SALAS_KEY, "{}")
            val type = object : TypeToken<Map<String, Sala>>() {}.type
            val salasGuardadas: Map<String, Sala> = gson.fromJson(json, type) ?: emptyMap()
            // clear then putAll replaces the cache completely rather than merging.
            salasActivas.clear()
            salasActivas.putAll(salasGuardadas)

            println("DEBUG: Salas cargadas - Total: ${salasActivas.size}")
            salasActivas.forEach { (codigo, sala) ->
                println("DEBUG: - Sala $codigo: ${sala.jugadores.size} jugadores")
            }

            limpiarSalasAntiguas()
        } catch (e: Exception) {
            println("DEBUG: Error cargando salas: ${e.message}")
            // On a parse error the cache becomes empty while the stored JSON remains until the
            // next save overwrites it.
            salasActivas = mutableMapOf()
        }
    }

    fun obtenerSala(codigo: String): Sala? {
        cargarSalasGuardadas()
        val sala = salasActivas[codigo]
        println("DEBUG: Obteniendo sala $codigo - Existe: ${sala != null}")
        return sala
    }

    fun salaExiste(codigo: String): Boolean {
        cargarSalasGuardadas()
        val existe = salasActivas.containsKey(codigo)
        println("DEBUG: Verificando sala $codigo - Existe: $existe")
        return existe
    }

    fun obtenerTodasLasSalas(): List<Sala> {
        cargarSalasGuardadas()
        return salasActivas.values.toList()
    }

    /**
     * Saves even when the code was not present.
     */
    fun eliminarSala(codigo: String) {
        cargarSalasGuardadas()
        salasActivas.remove(codigo)
        guardarSalas()
        println("DEBUG: Sala $codigo eliminada manualmente")
    }
}
