/*
 * Builds one shared ApiService that uses Gson to convert JSON, created on first access.
 */
package com.jalroto.trivialatina.network

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object RetrofitClient {

    /**
     * This is read only when the instance is first built, so later changes do not affect it.
     */
    var BASE_URL = "https://quiz-server.example/"

    val instance: ApiService by lazy {
        Retrofit.Builder()
            .baseUrl(BASE_URL)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(ApiService::class.java)
    }
}
