/*
 * Retrofit endpoint returning category names as a JSON string array.
 */
package com.jalroto.trivialatina

import retrofit2.Call
import retrofit2.http.GET

// API para categorías
interface ApiServiceCategorias {
    @GET("trivialatina/categoria.json")
    fun getCategorias(): Call<List<String>>
}
