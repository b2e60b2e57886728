/*
 * Shows a screen that lists categories fetched from the server, one button per name. onCreate
 * builds a Retrofit client from the shared base URL with Gson and requests the list
 * asynchronously. On success it hands the list to mostrarCategorias; an unsuccessful response or a
 * failed call shows a long toast. Tapping a button opens MainActivity with the chosen name in the
 * pais extra.
 */
package com.jalroto.trivialatina

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.LinearLayout
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.jalroto.trivialatina.network.RetrofitClient
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class CategoriasActivity : AppCompatActivity() {

    private lateinit var containerCategorias: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_categorias)

        // Must be bound before the request is enqueued, because the callback adds buttons to it.
        containerCategorias = findViewById(R.id.containerCategorias)


        // Cargar categorías desde la API
        Retrofit.Builder()
            .baseUrl(RetrofitClient.BASE_URL)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(ApiServiceCategorias::class.java)
            .getCategorias().enqueue(object : Callback<List<String>> {
            // Retrofit delivers these callbacks on the Android main thread, so views and toasts
            // can be touched directly.
            override fun onResponse(call: Call<List<String>>, response: Response<List<String>>) {
                if (response.isSuccessful) {
                    // A successful response with no body shows no buttons and no error.
                    val categorias = response.body() ?: emptyList()
                    mostrarCategorias(categorias)
                } else {
                    Toast.makeText(this@CategoriasActivity, "Error al cargar categorías", Toast.LENGTH_LONG).show()
                }
            }

            override fun onFailure(call: Call<List<String>>, t: Throwable) {
                // Covers network and parsing failures; a null message appears as the text null.
                Toast.makeText(this@CategoriasActivity, "Error: ${t.message}", Toast.LENGTH_LONG).show()
            }
        })
    }

    private fun mostrarCategorias(categorias: List<String>) {
        // Buttons are appended in server order without clearing the container.
        for (cat in categorias) {
            val boton = Button(this).apply {
                text = cat
                textSize = 18f
                // Padding values are pixels, not dp.
                setPadding(16, 16, 16, 16)
                setOnClickListener {
                    val intent = Intent(this@CategoriasActivity, MainActivity::class.java)
                    // The category name is passed under the extra key pais.
                    intent.putExtra("pais", cat)
                    startActivity(intent)
                }
            }
            containerCategorias.addView(boton)
        }
    }
}
