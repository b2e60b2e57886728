/*
 * Gson model for the question bank: one top-level preguntas array.
 */
package com.jalroto.trivialatina

import com.google.gson.annotations.SerializedName

data class BancoPreguntas(
    @SerializedName("preguntas")
    val preguntas: List<Pregunta>
)
