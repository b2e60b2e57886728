/*
 * Declares three GET endpoints whose JSON responses Retrofit parses into a question bank, a map of
 * string keys to Venezolanismo lists, and a list of category strings.
 */
package com.jalroto.trivialatina.network

import com.jalroto.trivialatina.BancoPreguntas
import com.jalroto.trivialatina.Venezolanismo
import retrofit2.Call
import retrofit2.http.GET

interface ApiService {
    /**
     * The path is relative, so it resolves against the base URL given to the Retrofit builder.
     */
    @GET("trivialatina/preguntas.json")
    fun getPreguntas(): Call<BancoPreguntas>

    @GET("trivialatina/venezolanismos.json")
    fun getVenezolanismos(): Call<Map<String, List<Venezolanismo>>>

    @GET("trivialatina/categoria.json")
    fun getCategorias(): Call<List<String>>

}
