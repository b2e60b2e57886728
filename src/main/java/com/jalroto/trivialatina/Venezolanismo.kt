/*
 * Immutable value describing one quiz word with its meaning, options, category and example.
 */
package com.jalroto.trivialatina

data class Venezolanismo(
    val id: Int,
    val palabra: String,
    val significado: String,
    val opciones: List<String>,
    val respuestaCorrecta: Int,
    val categoria: String,
    val ejemplo: String
)
