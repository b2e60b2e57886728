/*
 * Retrofit endpoint fetching the question bank JSON, relative to the base URL.
 */
package com.jalroto.trivialatina

import retrofit2.Call
import retrofit2.http.GET

interface ApiService {
    @GET("trivialatina/preguntas.json")
    fun getPreguntas(): Call<BancoPreguntas>
}
