package com.jalroto.trivialatina

/**
 * Data class para representar un logro y su progreso
 */
data class Logro(
    val id: Int,
    val nombre: String,
    val descripcion: String,
    val icono: String,
    val color: String,
    val tipo: TipoLogro,
    val meta: Int,
    var progresoActual: Int = 0,
    var desbloqueado: Boolean = false,
    var fechaDesbloqueo: String? = null,
    val categoria: String? = null
) {
    /**
     * The type decides which progress updates a logro receives. In estaCerca, a meta of 20 counts
     * as near from progress 15 (15*4 = 20*3), using integer products only.
     */
    enum class TipoLogro {
        CATEGORIA_COMPLETADA,
        PREGUNTAS_CORRECTAS,
        PAIS_EXPLORADO,
        RACHA_VICTORIAS,
        TIEMPO_JUGADO
    }

    /**
     * Un logro aún bloqueado está cerca cuando lleva tres cuartas partes de su meta
     */
    fun estaCerca(): Boolean = !desbloqueado && progresoActual * 4 >= meta * 3
}
