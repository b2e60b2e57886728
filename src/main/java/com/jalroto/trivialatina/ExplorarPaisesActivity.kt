/*
 * Shows a grid of Latin American countries with how many trivia questions each one has, and opens
 * a detail screen for countries that have any. onCreate builds the fixed country list, shows the
 * spinner and starts an asynchronous Retrofit request for the question set. Every outcome of that
 * request hides the spinner, shows the grid and ends in configurarGridPaises. A successful
 * response uses the server's questions; a missing body, an error status, a network failure or a
 * setup exception shows a Toast and loads a built-in backup set instead. The adapter counts
 * questions per country by exact string match between each question's pais and the country's
 * codigo, so both sides must spell codes identically.
 */
package com.jalroto.trivialatina

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.GridView
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.google.gson.annotations.SerializedName
import com.jalroto.trivialatina.network.RetrofitClient
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.GET

class ExplorarPaisesActivity : AppCompatActivity() {

    private lateinit var gridPaises: GridView
    /**
     * Starts empty so the per-country counts are zero until a response or the backup list replaces
     * it. It is reassigned, not mutated, before each configurarGridPaises call.
     */
    private var preguntas: List<Pregunta> = emptyList()
    /**
     * Assigned in onCreate before any request starts, so the adapter can always read it.
     */
    private lateinit var paises: List<Pais>
    private lateinit var progressBar: ProgressBar

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_explorar_paises)

        gridPaises = findViewById(R.id.gridPaises)
        progressBar = findViewById(R.id.progressBar)
        
        // 21 países Latinoamericanos
        paises = obtenerListaPaises()
        
        // The grid stays hidden until a result arrives. Each branch in cargarPreguntasReales shows
        // it again, so a new outcome path must also reset both views.
        progressBar.visibility = View.VISIBLE
        gridPaises.visibility = View.GONE
        
        // Cargar preguntas desde la API
        cargarPreguntasReales()
    }

    /**
     * Fetches the question set once, without blocking, and decides between server data and the
     * backup list. Retrofit on Android delivers onResponse and onFailure on the main thread, so
     * the callbacks can touch views directly.
     */
    private fun cargarPreguntasReales() {
        try {
            // Configurar Retrofit para obtener preguntas de la API
            val retrofit = Retrofit.Builder()
                .baseUrl(RetrofitClient.BASE_URL)
                .addConverterFactory(GsonConverterFactory.create())
                .build()

            // Retrofit generates the implementation of the private interface declared at the end
            // of this class. The relative path in its @GET annotation is resolved against
            // RetrofitClient.BASE_URL.
            val apiService = retrofit.create(PaisApiService::class.java)
            
            // enqueue returns at once. Either onResponse or onFailure runs later, so the code
            // after onCreate must not assume that preguntas is filled.
            apiService.getPreguntas().enqueue(object : Callback<PreguntasResponse> {
                // onResponse also runs for HTTP error statuses, so isSuccessful (a 2xx code) has
                // to be checked here. For example, a 404 goes to the else branch with "Error de
                // conexión: 404".
                override fun onResponse(call: Call<PreguntasResponse>, response: Response<PreguntasResponse>) {
                    // Both views are reset before branching, so the grid becomes visible in the
                    // success branch and in both fallback branches.
                    progressBar.visibility = View.GONE
                    gridPaises.visibility = View.VISIBLE
                    
                    // A 2xx status can still have a null body. That is why the null check below
                    // leads to the backup list instead of reaching the grid with no data.
                    if (response.isSuccessful) {
                        val preguntasResponse = response.body()
                        if (preguntasResponse != null) {
                            // The server list replaces any earlier value, and the grid is then
                            // rebuilt so every cell recounts against it.
                            preguntas = preguntasResponse.preguntas
                            configurarGridPaises()
                        } else {
                            // Si hay error de respuesta, usar fallback con datos realistas
                            mostrarError("Error al cargar preguntas")
                            cargarPreguntasDeRespaldo()
                        }
                    } else {
                        // Si hay error de conexión, usar fallback con datos realistas
                        mostrarError("Error de conexión: ${response.code()}")
                        cargarPreguntasDeRespaldo()
                    }
                }

                // Runs when no HTTP response was obtained or the body could not be converted by
                // Gson. The grid then falls back to the built-in questions.
                override fun onFailure(call: Call<PreguntasResponse>, t: Throwable) {
                    progressBar.visibility = View.GONE
                    gridPaises.visibility = View.VISIBLE
                    
                    // Si falla la conexión, usar fallback con datos realistas
                    mostrarError("Error: ${t.message}")
                    cargarPreguntasDeRespaldo()
                }
            })
        } catch (e: Exception) {
            // Si hay una excepción al crear la llamada, usar fallback
            progressBar.visibility = View.GONE
            // Reached only if building Retrofit or the call throws synchronously; it shows the
            // same visible state as the callback paths.
            gridPaises.visibility = View.VISIBLE
            
            mostrarError("Error inesperado: ${e.message}")
            cargarPreguntasDeRespaldo()
        }
    }
    
    /**
     * Replaces preguntas with a fixed local set and rebuilds the grid. The country strings in
     * these entries are the same lowercase, accented forms used as codigo in obtenerListaPaises,
     * such as "méxico" and "perú". A spelling difference would give that country a count of zero.
     * With this set, México, Argentina and Colombia show 2 questions each, Perú, Chile, Venezuela
     * and Brasil show 1, and the remaining 14 countries show 0.
     */
    private fun cargarPreguntasDeRespaldo() {
        // Preguntas de respaldo
        preguntas = listOf(
            // Preguntas para México
            Pregunta(10, "Historia", "méxico", "texto", "¿En qué año comenzó la Revolución Mexicana?", 
                    listOf("1920", "1810", "1910", "1900"), 2, null, null),
            Pregunta(11, "Cultura", "méxico", "texto", "¿Qué celebra México el 16 de septiembre?", 
                    listOf("Día de los Muertos", "Día de la Revolución", "Día de la Bandera", "Día de la Independencia"), 3, null, null),
            
            // Preguntas para Argentina
            Pregunta(20, "Historia", "argentina", "texto", "¿Quién fue la esposa de Juan Domingo Perón?", 
                    listOf("Alicia Moreau", "Azucena Villaflor", "Isabel Perón", "Eva Perón"), 3, null, null),
            Pregunta(21, "Música", "argentina", "texto", "¿Quién compuso el tango 'La cumparsita'?", 
                    listOf("Aníbal Troilo", "Astor Piazzolla", "Carlos Gardel", "Gerardo Matos Rodríguez"), 3, null, null),
            
            // Preguntas para Colombia
            Pregunta(30, "Geografía", "colombia", "texto", "¿Cuál es la capital de Colombia?", 
                    listOf("Cali", "Barranquilla", "Medellín", "Bogotá"), 3, null, null),
            Pregunta(31, "Música", "colombia", "texto", "¿Quién es conocido como 'El rey de la salsa'?", 
                    listOf("Grupo Niche", "Shakira", "Fruko", "Joe Arroyo"), 3, null, null),
            
            // Preguntas para Perú
            Pregunta(40, "Historia", "perú", "texto", "¿Qué civilización antigua construyó Machu Picchu?", 
                    listOf("Chavín", "Aztecas", "Mayas", "Incas"), 3, null, null),
            
            // Preguntas para Chile
            Pregunta(50, "Geografía", "chile", "texto", "¿Qué desierto se encuentra en el norte de Chile?", 
                    listOf("Desierto de Sechura", "Desierto de la Tatacoa", "Desierto de Sonora", "Desierto de Atacama"), 3, null, null),
            
            // Preguntas para Venezuela
            Pregunta(60, "Geografía", "venezuela", "texto", "¿Cuál es la cascada más alta del mundo ubicada en Venezuela?", 
                    listOf("Cataratas del Niágara", "Cataratas del Iguazú", "Salto del Tequendama", "Salto Ángel"), 3, null, null),
            
            // Preguntas para Brasil
            Pregunta(70, "Deportes", "brasil", "texto", "¿Cuántas Copas del Mundo tiene Brasil?", 
                    listOf("6", "3", "4", "5"), 3, null, null)
        )
        
        // Must run after preguntas is assigned, because the adapter reads the field when each cell
        // is bound.
        configurarGridPaises()
    }

    /**
     * Installs a new adapter over paises. Each cell's count is computed from the current preguntas
     * when the cell is bound, not stored. Calling it again after preguntas changes refreshes every
     * count.
     */
    private fun configurarGridPaises() {
        try {
            val adapter = object : BaseAdapter() {
                // The grid size comes only from the country list, so a country with no questions
                // still gets a cell.
                override fun getCount(): Int = paises.size
                override fun getItem(position: Int): Pais = paises[position]
                // There are no stable ids, so the position doubles as the id.
                override fun getItemId(position: Int): Long = position.toLong()

                // Binds one country cell, inflating item_pais only when no recycled view is
                // offered. Every visual property set below is set on both branches, so a recycled
                // cell never keeps the colour or alpha of the country it showed before.
                override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
                    val vista = convertView ?: layoutInflater.inflate(R.layout.item_pais, parent, false)
                    val pais = getItem(position)
                    
                    val ivBandera = vista.findViewById<ImageView>(R.id.ivBandera)
                    val tvNombrePais = vista.findViewById<TextView>(R.id.tvNombrePais)
                    val tvEstadisticas = vista.findViewById<TextView>(R.id.tvEstadisticas)
                    
                    // Uses the short name. The detail screen receives nombreCompleto instead.
                    tvNombrePais.text = pais.nombre
                    
                    // Cargar bandera desde los drawables
                    cargarBandera(ivBandera, pais.bandera)
                    
                    // Usar el campo "pais" para contar preguntas del país específicamente
                    val preguntasDelPais = preguntas.filter { it.pais == pais.codigo }
                    // The filter scans the whole question list each time a cell is bound. For
                    // example, with the backup set the México cell keeps ids 10 and 11 and shows
                    // "2 preguntas".
                    tvEstadisticas.text = "${preguntasDelPais.size} preguntas"
                    
                    // Verificar si hay preguntas disponibles
                    if (preguntasDelPais.isEmpty()) {
                        // A country with zero questions gets red text and 60% opacity, which
                        // matches the click handler below refusing to open it.
                        tvEstadisticas.setTextColor(ContextCompat.getColor(this@ExplorarPaisesActivity, R.color.boton_rojo))
                        vista.alpha = 0.6f
                    } else {
                        tvEstadisticas.setTextColor(ContextCompat.getColor(this@ExplorarPaisesActivity, R.color.texto_gris))
                        vista.alpha = 1.0f
                    }
                    
                    // The listener is replaced on every bind and captures this cell's filtered
                    // list. A tap therefore uses the count from the moment of binding, not a later
                    // one.
                    vista.setOnClickListener {
                        if (preguntasDelPais.isNotEmpty()) {
                            // Abrir DetallePaisActivity para preguntas (solo si hay preguntas disponibles)
                            abrirDetallePais(pais, preguntasDelPais.size)
                        } else {
                            // Mostrar mensaje cuando no hay preguntas disponibles
                            Toast.makeText(this@ExplorarPaisesActivity, 
                                "No hay preguntas disponibles para ${pais.nombre}", 
                                Toast.LENGTH_SHORT).show()
                        }
                    }
                    
                    // The same view is returned whether it was inflated or recycled. The grid
                    // keeps it for reuse with other positions.
                    return vista
                }
            }
            
            gridPaises.adapter = adapter
        } catch (e: Exception) {
            mostrarError("Error al configurar la lista: ${e.message}")
        }
    }

    /**
     * Maps a flag name string to its drawable through an explicit when, so the set of shown flags
     * is fixed at build time. Any name not listed, or any exception while setting the image, shows
     * ic_bandera_general. All 21 names used in obtenerListaPaises have their own branch.
     */
    private fun cargarBandera(imageView: ImageView, nombreBandera: String) {
        try {
            when (nombreBandera) {
                "ic_bandera_puerto_rico" -> imageView.setImageResource(R.drawable.ic_bandera_puerto_rico)
                "ic_bandera_el_salvador" -> imageView.setImageResource(R.drawable.ic_bandera_el_salvador)
                "ic_bandera_argentina" -> imageView.setImageResource(R.drawable.ic_bandera_argentina)
                "ic_bandera_colombia" -> imageView.setImageResource(R.drawable.ic_bandera_colombia)
                "ic_bandera_nicaragua" -> imageView.setImageResource(R.drawable.ic_bandera_nicaragua)
                "ic_bandera_honduras" -> imageView.setImageResource(R.drawable.ic_bandera_honduras)
                "ic_bandera_ecuador" -> imageView.setImageResource(R.drawable.ic_bandera_ecuador)
                "ic_bandera_venezuela" -> imageView.setImageResource(R.drawable.ic_bandera_venezuela)
                "ic_bandera_belice" -> imageView.setImageResource(R.drawable.ic_bandera_belice)
                "ic_bandera_brasil" -> imageView.setImageResource(R.drawable.ic_bandera_brasil)
                "ic_bandera_mexico" -> imageView.setImageResource(R.drawable.ic_bandera_mexico)
                "ic_bandera_paraguay" -> imageView.setImageResource(R.drawable.ic_bandera_paraguay)
                "ic_bandera_panama" -> imageView.setImageResource(R.drawable.ic_bandera_panama)
                "ic_bandera_chile" -> imageView.setImageResource(R.drawable.ic_bandera_chile)
                "ic_bandera_cuba" -> imageView.setImageResource(R.drawable.ic_bandera_cuba)
                "ic_bandera_peru" -> imageView.setImageResource(R.drawable.ic_bandera_peru)
                "ic_bandera_uruguay" -> imageView.setImageResource(R.drawable.ic_bandera_uruguay)
                "ic_bandera_guatemala" -> imageView.setImageResource(R.drawable.ic_bandera_guatemala)
                "ic_bandera_bolivia" -> imageView.setImageResource(R.drawable.ic_bandera_bolivia)
                "ic_bandera_costa_rica" -> imageView.setImageResource(R.drawable.ic_bandera_costa_rica)
                "ic_bandera_republica_dominicana" -> imageView.setImageResource(R.drawable.ic_bandera_republica_dominicana)
                else -> imageView.setImageResource(R.drawable.ic_bandera_general)
            }
        } catch (e: Exception) {
            // Si hay error al cargar la bandera, usar la general
            imageView.setImageResource(R.drawable.ic_bandera_general)
        }
    }

    /**
     * Passes only the country code, the full name and the count as Intent extras under the keys
     * "pais", "nombre_pais" and "total_preguntas". The receiving activity must read those exact
     * keys. The filtered questions themselves are not sent.
     */
    private fun abrirDetallePais(pais: Pais, totalPreguntas: Int) {
        val intent = Intent(this, DetallePaisActivity::class.java)
        // The code keeps its accents and spaces, for example "méxico" or "costa rica", exactly as
        // matched against the questions.
        intent.putExtra("pais", pais.codigo)
        intent.putExtra("nombre_pais", pais.nombreCompleto)
        intent.putExtra("total_preguntas", totalPreguntas)
        startActivity(intent)
    }

    /**
     * Returns a new, fixed list of 21 countries. Its order is the order of cells in the grid,
     * since the adapter indexes it by position. Only codigo, nombre, nombreCompleto and bandera
     * are read in this class. Each codigo must equal the country string the questions carry, and
     * each bandera must be one of the names in cargarBandera, or the generic flag is shown.
     */
    private fun obtenerListaPaises(): List<Pais> {
        return listOf(
            // México - Siempre primero
            Pais("méxico", "México", "Estados Unidos Mexicanos", "ic_bandera_mexico", "#4CAF50", 
                "País de ricas tradiciones y cultura ancestral", "Ciudad de México", "130 millones", 
                "Español", "MXN", listOf("Cuna del chocolate", "Patrimonio de la humanidad", "Gran diversidad gastronómica")),
            
            Pais("argentina", "Argentina", "República Argentina", "ic_bandera_argentina", "#2196F3", 
                "Tierra del tango y el fútbol apasionado", "Buenos Aires", "45 millones", 
                "Español", "ARS", listOf("País más austral del mundo", "Cuna del tango", "Tierra de los gauchos")),
            
            Pais("colombia", "Colombia", "República de Colombia", "ic_bandera_colombia", "#FF9800", 
                "País de la biodiversidad y el realismo mágico", "Bogotá", "51 millones", 
                "Español", "COP", listOf("Mayor biodiversidad por m²", "Tierra del café", "Cuna de Gabriel García Márquez")),
            
            Pais("perú", "Perú", "República del Perú", "ic_bandera_peru", "#F44336", 
                "Cuna del Imperio Inca y civilizaciones milenarias", "Lima", "33 millones", 
                "Español", "PEN", listOf("Machu Picchu", "Ceviche", "Civilización Inca")),
            
            Pais("chile", "Chile", "República de Chile", "ic_bandera_chile", "#FF4081", 
                "País de contrastes geográficos extremos", "Santiago", "19 millones", 
                "Español", "CLP", listOf("Desierto de Atacama", "Cordillera de los Andes", "Patagonia chilena")),
            
            Pais("venezuela", "Venezuela", "República Bolivariana de Venezuela", "ic_bandera_venezuela", "#9C27B0", 
                "Tierra de bellezas naturales únicas", "Caracas", "28 millones", 
                "Español", "VES", listOf("Salto Ángel", "Petróleo", "Miss Universo")),
            
            Pais("brasil", "Brasil", "República Federativa de Brasil", "ic_bandera_brasil", "#4CAF50", 
                "Gigante sudamericano de cultura vibrante", "Brasilia", "214 millones", 
                "Portugués", "BRL", listOf("Carnaval de Río", "Amazonas", "Fútbol brasileño")),
            
            Pais("guatemala", "Guatemala", "República de Guatemala", "ic_bandera_guatemala", "#795548", 
                "Corazón del mundo maya", "Ciudad de Guatemala", "17 millones", 
                "Español", "GTQ", listOf("Civilización Maya", "Volcanes", "Cultura indígena viva")),
            
            Pais("ecuador", "Ecuador", "República del Ecuador", "ic_bandera_ecuador", "#FFC107", 
                "País megadiverso en la mitad del mundo", "Quito", "18 millones", 
                "Español", "USD", listOf("Islas Galápagos", "Línea ecuatorial", "Volcán Cotopaxi")),
            
            Pais("bolivia", "Bolivia", "Estado Plurinacional de Bolivia", "ic_bandera_bolivia", "#009688", 
                "País altiplánico de culturas ancestrales", "Sucre", "12 millones", 
                "Español", "BOB", listOf("Salar de Uyuni", "Cultura aimara", "Lago Titicaca")),
            
            Pais("cuba", "Cuba", "República de Cuba", "ic_bandera_cuba", "#3F51B5", 
                "Isla del Caribe con rica cultura musical e historia revolucionaria", "La Habana", "11 millones", 
                "Español", "CUP", listOf("Cuna del son y la salsa", "Revolución Cubana", "Arquitectura colonial")),
            
            Pais("republica dominicana", "República Dominicana", "República Dominicana", "ic_bandera_republica_dominicana", "#E91E63", 
                "Tierra de bachata, merengue y playas paradisíacas", "Santo Domingo", "11 millones", 
                "Español", "DOP", listOf("Cuna de la bachata", "Primera catedral de América", "Amber único")),
            
            Pais("puerto rico", "Puerto Rico", "Estado Libre Asociado de Puerto Rico", "ic_bandera_puerto_rico", "#FF5722", 
                "Isla del encanto con identidad cultural única", "San Juan", "3 millones", 
                "Español e Inglés", "USD", listOf("Cuna del reggaetón", "El Yunque", "Observatorio de Arecibo")),
            
            Pais("costa rica", "Costa Rica", "República de Costa Rica", "ic_bandera_costa_rica", "#4CAF50", 
                "País pionero en ecoturismo sin ejército desde 1948", "San José", "5 millones", 
                "Español", "CRC", listOf("País sin ejército", "25% territorio protegido", "Filosofía Pura Vida")),
            
            Pais("panama", "Panamá", "República de Panamá", "ic_bandera_panama", "#2196F3", 
                "Puente del mundo con el famoso Canal interoceánico", "Ciudad de Panamá", "4 millones", 
                "Español", "PAB/USD", listOf("Canal de Panamá", "Puente entre continentes", "Centro financiero")),
            
            Pais("honduras", "Honduras", "República de Honduras", "ic_bandera_honduras", "#00796B", 
                "Tierra de montañas, selvas y cultura maya en Copán", "Tegucigalpa", "10 millones", 
                "Español", "HNL", listOf("Ruinas mayas de Copán", "Segunda barrera de coral", "Cultura garífuna")),
            
            Pais("nicaragua", "Nicaragua", "República de Nicaragua", "ic_bandera_nicaragua", "#FF9800", 
                "Tierra de lagos, volcanes y tradición literaria", "Managua", "6 millones", 
                "Español", "NIO", listOf("Lago más grande de Centroamérica", "Tierra de poetas", "Volcanes activos")),
            
            Pais("el salvador", "El Salvador", "República de El Salvador", "ic_bandera_el_salvador", "#0D47A1", 
                "País del pulgarcito de América con playas para surf", "San Salvador", "6 millones", 
                "Español", "USD", listOf("País más pequeño de Centroamérica", "Playas para surf", "Pupusas patrimonio")),
            
            Pais("paraguay", "Paraguay", "República del Paraguay", "ic_bandera_paraguay", "#D32F2F", 
                "Corazón de América del Sur, país bilingüe oficial", "Asunción", "7 millones", 
                "Español y Guaraní", "PYG", listOf("País bilingüe oficial", "Represa de Itaipú", "Arte ñandutí")),
            
            Pais("uruguay", "Uruguay", "República Oriental del Uruguay", "ic_bandera_uruguay", "#1976D2", 
                "País de alta calidad de vida y cultura del mate", "Montevideo", "3 millones", 
                "Español", "UYU", listOf("Alta calidad de vida", "Campeón mundial 1930 y 1950", "Cuna del tango")),
            
            Pais("belice", "Belice", "Belice", "ic_bandera_belice", "#FFC107", 
                "Único país de Centroamérica con inglés oficial", "Belmopán", "400 mil", 
                "Inglés", "BZD", listOf("Gran Agujero Azul", "Inglés oficial", "Barrera de coral patrimonio"))
        )
    }

    /**
     * Uses a long Toast. Every fallback path shows one before loading the backup questions, so the
     * user sees why the counts came from local data.
     */
    private fun mostrarError(mensaje: String) {
        Toast.makeText(this, mensaje, Toast.LENGTH_LONG).show()
    }

    /**
     * Closes this screen when going back, after the default back handling.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        finish()
    }

    // Clases para la API
    private data class PreguntasResponse(
        @SerializedName("preguntas")
        val preguntas: List<Pregunta>
    )

    /**
     * Declares the single GET endpoint. It is expected to return a JSON object whose "preguntas"
     * array Gson maps onto PreguntasResponse.
     */
    private interface PaisApiService {
        @GET("trivialatina/preguntas.json")
        fun getPreguntas(): Call<PreguntasResponse>
    }
}
