/*
 * Serializable snapshot of a game room; unless given otherwise it starts waiting, at round zero,
 * with no questions and the creation time.
 */
package com.jalroto.trivialatina

import java.io.Serializable

data class Sala(
    val codigo: String,
    val anfitrion: String,
    val jugadores: List<Jugador>,
    val estado: EstadoSala = EstadoSala.ESPERANDO,
    val preguntas: List<Pregunta> = emptyList(),
    val tiempoInicio: Long = System.currentTimeMillis(),
    val rondaActual: Int = 0
) : Serializable {

    enum class EstadoSala {
        ESPERANDO,
        EN_JUEGO,
        FINALIZADA
    }
}
