package com.jalroto.trivialatina

/**
 * Data class para representar una pregunta del juego
 */
data class Pregunta(
    val id: Int,
    val categoria: String,
    val pais: String,
    val tipo: String,
    val pregunta: String,
    val opciones: List<String>,
    val respuesta: Int, // índice de la respuesta correcta en la lista de opciones
    val imagen: String?,
    val audio: String?
) {
    /**
     * Mezclar las opciones de respuesta manteniendo la respuesta correcta
     */
    fun mezclarOpciones(): PreguntaMezclada {
        val opcionesMezcladas = opciones.shuffled()
        // The answer is found by its text, not its position. If two options have the same text,
        // the index of the first copy is used. A respuesta outside opciones throws
        // IndexOutOfBoundsException.
        val nuevaPosicionRespuesta = opcionesMezcladas.indexOf(opciones[respuesta])
        
        return PreguntaMezclada(
            preguntaOriginal = this,
            opcionesMezcladas = opcionesMezcladas,
            respuestaCorrectaIndex = nuevaPosicionRespuesta
        )
    }
}
