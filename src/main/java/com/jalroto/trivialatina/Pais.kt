package com.jalroto.trivialatina

/**
 * Data class para representar información de un país
 */
data class Pais(
    val codigo: String,
    val nombre: String,
    val nombreCompleto: String,
    val bandera: String,
    val color: String,
    val descripcion: String,
    val capital: String,
    val poblacion: String,
    val idioma: String,
    val moneda: String,
    val curiosidades: List<String>
)
