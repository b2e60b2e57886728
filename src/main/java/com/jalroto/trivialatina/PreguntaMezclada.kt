package com.jalroto.trivialatina

/**
 * Data class para representar una pregunta con opciones mezcladas
 */
data class PreguntaMezclada(
    val preguntaOriginal: Pregunta,
    val opcionesMezcladas: List<String>,
    val respuestaCorrectaIndex: Int
)
