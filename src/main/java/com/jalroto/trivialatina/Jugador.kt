package com.jalroto.trivialatina

import java.io.Serializable

/**
 * Data class para representar un jugador de una sala del modo fiesta
 */
data class Jugador(
    val id: String,
    val nombre: String,
    val esAnfitrion: Boolean,
    val puntuacion: Int,
    val estaListo: Boolean = false,
    val ultimaRespuesta: Long = 0L
) : Serializable
