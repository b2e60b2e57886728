/*
 * Shows a detail screen for one Latin American country and lets the user start a quiz limited to
 * that country. onCreate reads three intent extras and looks up the requested code in a hard-coded
 * list built by obtenerListaPaises. It stores the match in pais, which configurarUI and the play
 * button listener both read afterwards. configurarUI fills in the flag, capital, population,
 * description and a bulleted list of facts, and enables the play button only when the caller
 * passed a positive question count. Pressing play opens MainActivity with the chosen country's
 * code and name, and the back button closes this screen.
 */
package com.jalroto.trivialatina

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

/**
 * All of its state is set once in onCreate, and cargarInformacionPais must run before anything
 * reads pais.
 */
class DetallePaisActivity : AppCompatActivity() {

    /**
     * Set only by cargarInformacionPais; reading it earlier throws
     * UninitializedPropertyAccessException, so configurarUI and the play listener depend on
     * onCreate having done the lookup first.
     */
    private lateinit var pais: Pais
    /**
     * Code requested by the caller; the empty initial value is always replaced in onCreate, with
     * "general" when the "pais" extra is absent.
     */
    private var codigoPais: String = ""
    /**
     * Question count supplied by the caller, not computed here; it drives both the description
     * suffix and whether the play button is enabled, and it defaults to 0 when the extra is
     * missing, which disables play.
     */
    private var totalPreguntas: Int = 0

    /**
     * The order matters: the layout is set first so findViewById works, the extras are read next
     * so the lookup has a code, then cargarInformacionPais sets pais, and configurarBotones comes
     * last.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_detalle_pais)

        // Obtener datos del intent
        codigoPais = intent.getStringExtra("pais") ?: "general"
        // The header shows this extra, not the name of the entry that is looked up, so when the
        // code matches nothing the header keeps the caller's name while the rest of the screen
        // shows the first list entry.
        val nombrePais = intent.getStringExtra("nombre_pais") ?: "País"
        totalPreguntas = intent.getIntExtra("total_preguntas", 0)

        // Mostrar nombre del país
        val tvNombrePais = findViewById<TextView>(R.id.tvNombrePais)
        tvNombrePais.text = nombrePais

        // Cargar información del país
        cargarInformacionPais()

        // Configurar botones
        configurarBotones()
    }

    /**
     * Resolves codigoPais to an entry and then draws it; calling configurarUI from here means it
     * never runs with pais unset.
     */
    private fun cargarInformacionPais() {
        // Buscar el país en la lista de todos los países
        val paises = obtenerListaPaises()
        // Matching is exact string equality, including case, accents and spaces: "perú" and
        // "republica dominicana" match, but "peru" or the default "general" match nothing, so
        // index 0 is used. The list is never empty, so paises[0] cannot throw.
        pais = paises.find { it.codigo == codigoPais } ?: paises[0] // Default a México

        configurarUI()
    }

    /**
     * Writes every country field into the layout; it reads both pais and totalPreguntas, so both
     * must be set before it runs.
     */
    private fun configurarUI() {
        // Configurar bandera
        val ivBandera = findViewById<ImageView>(R.id.ivBandera)
        // pais.bandera is a name string, not a resource id, so it has to go through cargarBandera
        // to become an image.
        cargarBandera(ivBandera, pais.bandera)

        // Configurar información básica
        val tvCapital = findViewById<TextView>(R.id.tvCapital)
        val tvPoblacion = findViewById<TextView>(R.id.tvPoblacion)
        val tvDescripcion = findViewById<TextView>(R.id.tvDescripcion)
        val containerCuriosidades = findViewById<LinearLayout>(R.id.containerCuriosidades)
        // The same button is looked up again in configurarBotones; here only its label, enabled
        // state and alpha are set.
        val btnJugarPais = findViewById<Button>(R.id.btnJugarPais)

        tvCapital.text = "Capital: ${pais.capital}"
        tvPoblacion.text = "Población: ${pais.poblacion}"
        // With totalPreguntas equal to 12, the description ends with a blank line followed by "📚
        // Preguntas disponibles: 12".
        tvDescripcion.text = "${pais.descripcion}\n\n📚 Preguntas disponibles: $totalPreguntas"

        // Configurar lista de curiosidades
        containerCuriosidades.removeAllViews()
        // Each fact becomes a new TextView, added in list order; the container is cleared just
        // before, so a second call to configurarUI would not stack duplicate rows.
        pais.curiosidades.forEach { curiosidad ->
            val tvCuriosidad = TextView(this).apply {
                text = "• $curiosidad"
                setTextColor(ContextCompat.getColor(this@DetallePaisActivity, R.color.texto_oscuro))
                // A float passed to textSize is read as sp, so this text follows the user's font
                // scale.
                textSize = 14f
                // Adds 4 extra pixels between lines with a multiplier of 1, so the spacing is the
                // font's default plus 4.
                setLineSpacing(4f, 1f)
                // These padding values are raw pixels, not dp, so each fact gets 8 px above and
                // below whatever the screen density.
                setPadding(0, 8, 0, 8)
            }
            containerCuriosidades.addView(tvCuriosidad)
        }

        // Configurar botón de juego basado en disponibilidad de preguntas
        if (totalPreguntas > 0) {
            // For México with 12 questions this reads "Jugar Preguntas de México (12)"; the name
            // comes from pais, not from the header extra.
            btnJugarPais.text = "Jugar Preguntas de ${pais.nombre} ($totalPreguntas)"
            btnJugarPais.isEnabled = true
            // Full opacity here, in contrast with the dimmed 0.5 used for the disabled state
            // below.
            btnJugarPais.alpha = 1.0f
        } else {
            btnJugarPais.text = "No hay preguntas disponibles para ${pais.nombre}"
            // A disabled button does not deliver clicks, so the listener set in configurarBotones
            // cannot start a quiz when the count is zero; alpha 0.5 dims it to show that.
            btnJugarPais.isEnabled = false
            btnJugarPais.alpha = 0.5f
        }
    }

    /**
     * Maps a flag name to a drawable with an explicit when instead of a lookup by name, so each
     * name must be listed here; any name that is not listed, including a typo, shows
     * ic_bandera_general. Each of the 21 ic_bandera_ strings in obtenerListaPaises has a matching
     * branch.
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
            // Any exception thrown while setting one of the images above also ends with the
            // generic flag, so the screen still shows an image.
            imageView.setImageResource(R.drawable.ic_bandera_general)
        }
    }

    /**
     * Only attaches listeners; the play listener reads pais when it is clicked, not when it is
     * attached.
     */
    private fun configurarBotones() {
        val btnJugarPais = findViewById<Button>(R.id.btnJugarPais)
        val btnVolver = findViewById<Button>(R.id.btnVolver)

        // The listener is attached even when the button is disabled; it can only fire after
        // configurarUI has enabled the button.
        btnJugarPais.setOnClickListener {
            // Abrir MainActivity con el país seleccionado
            val intent = Intent(this, MainActivity::class.java).apply {
                // Sends the code of the entry that was looked up, so after a fallback MainActivity
                // receives the first entry's code rather than the code this screen was opened
                // with. The keys match those read in onCreate, but no question count is passed on.
                putExtra("pais", pais.codigo)
                putExtra("nombre_pais", pais.nombre)
            }
            // This screen is not finished here; it only launches MainActivity.
            startActivity(intent)
        }

        btnVolver.setOnClickListener {
            // Goes through the override of onBackPressed below, so the button closes the screen
            // the same way that override does.
            onBackPressed()
        }
    }

    // Información detallada de los países latinoamericanos
    private fun obtenerListaPaises(): List<Pais> {
        // A new list is built on every call, and only its first entry has a special role: it is
        // the fallback in cargarInformacionPais, so reordering changes which country appears for
        // unknown codes. Codes are lowercase Spanish names, some accented and some not ("méxico"
        // and "perú", but "panama" and "republica dominicana"), and callers must send them
        // exactly.
        return listOf(
            // México
            Pais(
                "méxico",
                "México",
                "Estados Unidos Mexicanos",
                "ic_bandera_mexico",
                "#4CAF50",
                "País de ricas tradiciones ancestrales y moderna cultura, cuna de grandes civilizaciones como los aztecas y mayas.",
                "Ciudad de México",
                "130 millones",
                "Español",
                "Peso Mexicano (MXN)",
                listOf(
                    "Cuna del chocolate",
                    "Mayor productor de plata del mundo",
                    "7 patrimonios de la UNESCO",
                    "Inventor de la televisión a color"
                )
            ),

            // Argentina
            Pais(
                "argentina",
                "Argentina",
                "República Argentina",
                "ic_bandera_argentina",
                "#2196F3",
                "Tierra del tango, el fútbol y los mejores asados. País con una rica herencia europea y paisajes espectaculares.",
                "Buenos Aires",
                "45 millones",
                "Español",
                "Peso Argentino (ARS)",
                listOf(
                    "País más austral del mundo",
                    "Cuna del tango",
                    "8º país más grande del mundo",
                    "Mayor productor de vino de Latinoamérica"
                )
            ),

            // Colombia
            Pais(
                "colombia",
                "Colombia",
                "República de Colombia",
                "ic_bandera_colombia",
                "#FF9800",
                "País de la biodiversidad y el realismo mágico. Tierra de Gabriel García Márquez y del café más suave del mundo.",
                "Bogotá",
                "51 millones",
                "Español",
                "Peso Colombiano (COP)",
                listOf(
                    "Segundo país más biodiverso del mundo",
                    "Mayor productor de esmeraldas",
                    "País con más especies de orquídeas",
                    "Cuna del ritmo vallenato"
                )
            ),

            // Perú
            Pais(
                "perú",
                "Perú",
                "República del Perú",
                "ic_bandera_peru",
                "#F44336",
                "Cuna del Imperio Inca y gastronomía mundialmente reconocida. País de misterios arqueológicos y biodiversidad única.",
                "Lima",
                "33 millones",
                "Español, Quechua",
                "Sol Peruano (PEN)",
                listOf(
                    "Machu Picchu, maravilla mundial",
                    "Origen de la papa",
                    "3er país más grande de Sudamérica",
                    "Cultura milenaria viva"
                )
            ),

            // Chile
            Pais(
                "chile",
                "Chile",
                "República de Chile",
                "ic_bandera_chile",
                "#FF4081",
                "País largo y angosto con diversidad geográfica increíble. Desde el desierto más árido hasta glaciares milenarios.",
                "Santiago",
                "19 millones",
                "Español",
                "Peso Chileno (CLP)",
                listOf(
                    "Desierto más árido del mundo",
                    "Mayor productor de cobre",
                    "País tricontinental",
                    "Territorio antártico"
                )
            ),

            // Venezuela
            Pais(
                "venezuela",
                "Venezuela",
                "República Bolivariana de Venezuela",
                "ic_bandera_venezuela",
                "#9C27B0",
                "Tierra de bellezas naturales únicas y grandes reservas petroleras. País de contrastes y riqueza natural.",
                "Caracas",
                "28 millones",
                "Español",
                "Bolívar (VES)",
                listOf(
                    "Salto Ángel, cascada más alta del mundo",
                    "Grandes reservas petroleras",
                    "Diversidad climática única",
                    "Cuna de Simón Bolívar"
                )
            ),

            // Brasil
            Pais(
                "brasil",
                "Brasil",
                "República Federativa del Brasil",
                "ic_bandera_brasil",
                "#4CAF50",
                "Gigante sudamericano de cultura vibrante y biodiversidad incomparable. Tierra del carnaval y la samba.",
                "Brasilia",
                "214 millones",
                "Portugués",
                "Real Brasileño (BRL)",
                listOf(
                    "Mayor país de Latinoamérica",
                    "Amazonas, pulmón del mundo",
                    "Mayor productor de café",
                    "Cuna del carnaval más grande del mundo"
                )
            ),

            // Guatemala
            Pais(
                "guatemala",
                "Guatemala",
                "República de Guatemala",
                "ic_bandera_guatemala",
                "#795548",
                "Corazón del mundo maya con una rica herencia indígena y colonial. Tierra de volcanes y cultura viva.",
                "Ciudad de Guatemala",
                "17 millones",
                "Español",
                "Quetzal (GTQ)",
                listOf(
                    "Civilización Maya milenaria",
                    "País de los volcanes",
                    "Tikal, patrimonio mundial",
                    "Cultura indígena preservada"
                )
            ),

            // Ecuador
            Pais(
                "ecuador",
                "Ecuador",
                "República del Ecuador",
                "ic_bandera_ecuador",
                "#FFC107",
                "País megadiverso ubicado en la mitad del mundo. Desde las Islas Galápagos hasta los Andes.",
                "Quito",
                "18 millones",
                "Español",
                "Dólar Estadounidense (USD)",
                listOf(
                    "Islas Galápagos, laboratorio natural",
                    "Línea ecuatorial",
                    "Volcán Cotopaxi",
                    "País megadiverso"
                )
            ),

            // Bolivia
            Pais(
                "bolivia",
                "Bolivia",
                "Estado Plurinacional de Bolivia",
                "ic_bandera_bolivia",
                "#009688",
                "País altiplánico de culturas ancestrales y paisajes surrealistas. Tierra del Salar de Uyuni.",
                "Sucre",
                "12 millones",
                "Español",
                "Boliviano (BOB)",
                listOf(
                    "Salar de Uyuni, espejo natural",
                    "Cultura aimara y quechua",
                    "Lago Titicaca, más alto del mundo",
                    "Riqueza mineral"
                )
            ),

            // Cuba
            Pais(
                "cuba",
                "Cuba",
                "República de Cuba",
                "ic_bandera_cuba",
                "#3F51B5",
                "Isla del Caribe conocida por su rica cultura musical, historia revolucionaria y playas paradisíacas.",
                "La Habana",
                "11 millones",
                "Español",
                "Peso Cubano (CUP)",
                listOf(
                    "Cuna del son y la salsa",
                    "Revolución Cubana de 1959",
                    "Archipiélago con 4,000 islas",
                    "Literatura y arte reconocidos mundialmente"
                )
            ),

            // República Dominicana
            Pais(
                "republica dominicana",
                "República Dominicana",
                "República Dominicana",
                "ic_bandera_republica_dominicana",
                "#E91E63",
                "Nación caribeña de playas espectaculares, bachata y merengue, y la primera colonia española en América.",
                "Santo Domingo",
                "11 millones",
                "Español",
                "Peso Dominicano (DOP)",
                listOf(
                    "Cuna de la bachata y merengue",
                    "Primera catedral de América",
                    "Pico Duarte, montaña más alta del Caribe",
                    "Amber, piedra semipreciosa única"
                )
            ),

            // Puerto Rico
            Pais(
                "puerto rico",
                "Puerto Rico",
                "Estado Libre Asociado de Puerto Rico",
                "ic_bandera_puerto_rico",
                "#FF5722",
                "Isla del Caribe con identidad cultural única, mezcla de influencias taínas, españolas y africanas.",
                "San Juan",
                "3 millones",
                "Español e Inglés",
                "Dólar Estadounidense (USD)",
                listOf(
                    "Territorio no incorporado de EE.UU.",
                    "Cuna del reggaetón",
                    "El Yunque, único bosque tropical lluvioso",
                    "Observatorio de Arecibo famoso"
                )
            ),

            // Costa Rica
            Pais(
                "costa rica",
                "Costa Rica",
                "República de Costa Rica",
                "ic_bandera_costa_rica",
                "#4CAF50",
                "País centroamericano pionero en ecoturismo y paz, sin ejército desde 1948 y con gran biodiversidad.",
                "San José",
                "5 millones",
                "Español",
                "Colón Costarricense (CRC)",
                listOf(
                    "País sin ejército desde 1948",
                    "25% del territorio protegido",
                    "6% de biodiversidad mundial",
                    "Pura Vida, filosofía de vida"
                )
            ),

            // Panamá
            Pais(
                "panama",
                "Panamá",
                "República de Panamá",
                "ic_bandera_panama",
                "#2196F3",
                "Puente del mundo con el famoso Canal, punto estratégico que conecta océanos y culturas.",
                "Ciudad de Panamá",
                "4 millones",
                "Español",
                "Balboa (PAB) y Dólar (USD)",
                listOf(
                    "Canal de Panamá, maravilla de ingeniería",
                    "Puente entre dos continentes",
                    "Diversidad biológica única",
                    "Centro financiero internacional"
                )
            ),

            // Honduras
            Pais(
                "honduras",
                "Honduras",
                "República de Honduras",
                "ic_bandera_honduras",
                "#00796B",
                "Tierra de montañas y selvas, cuna de la civilización maya en Copán y cultura garífuna vibrante.",
                "Tegucigalpa",
                "10 millones",
                "Español",
                "Lempira (HNL)",
                listOf(
                    "Ruinas mayas de Copán",
                    "Segunda barrera de coral más grande",
                    "Cultura garífuna patrimonio UNESCO",
                    "País montañoso con biodiversidad"
                )
            ),

            // Nicaragua
            Pais(
                "nicaragua",
                "Nicaragua",
                "República de Nicaragua",
                "ic_bandera_nicaragua",
                "#FF9800",
                "Tierra de lagos y volcanes, con el lago Cocibolca y una rica tradición literaria y revolucionaria.",
                "Managua",
                "6 millones",
                "Español",
                "Córdoba (NIO)",
                listOf(
                    "Lago más grande de Centroamérica",
                    "Tierra de poetas y revolucionarios",
                    "Volcanes activos",
                    "Reserva de biosfera Bosawás"
                )
            ),

            // El Salvador
            Pais(
                "el salvador",
                "El Salvador",
                "República de El Salvador",
                "ic_bandera_el_salvador",
                "#0D47A1",
                "País del pulgarcito de América, con playas paradisíacas para surf y rica cultura pipil.",
                "San Salvador",
                "6 millones",
                "Español",
                "Dólar Estadounidense (USD)",
                listOf(
                    "País más pequeño de Centroamérica",
                    "Playas ideales para surf",
                    "Sitio arqueológico Joya de Cerén",
                    "Pupusas, patrimonio cultural"
                )
            ),

            // Paraguay
            Pais(
                "paraguay",
                "Paraguay",
                "República del Paraguay",
                "ic_bandera_paraguay",
                "#D32F2F",
                "Corazón de América del Sur, país bilingüe con el guaraní y rica herencia jesuítica.",
                "Asunción",
                "7 millones",
                "Español y Guaraní",
                "Guaraní (PYG)",
                listOf(
                    "País bilingüe oficial",
                    "Represa de Itaipú, segunda más grande",
                    "Tierra sin salida al mar",
                    "Arte ñandutí reconocido"
                )
            ),

            // Uruguay
            Pais(
                "uruguay",
                "Uruguay",
                "República Oriental del Uruguay",
                "ic_bandera_uruguay",
                "#1976D2",
                "País de la costa atlántica con alta calidad de vida, playas extensas y cultura del mate.",
                "Montevideo",
                "3 millones",
                "Español",
                "Peso Uruguayo (UYU)",
                listOf(
                    "Mayor calidad de vida de Latinoamérica",
                    "Primer país en legalizar marihuana",
                    "Cuna del tango",
                    "Campeón mundial de fútbol 1930 y 1950"
                )
            ),

            // Belice
            Pais(
                "belice",
                "Belice",
                "Belice",
                "ic_bandera_belice",
                "#FFC107",
                "Único país de Centroamérica con inglés oficial, gran barrera de coral y diversidad cultural.",
                "Belmopán",
                "400 mil",
                "Inglés",
                "Dólar Beliceño (BZD)",
                listOf(
                    "Gran Agujero Azul famoso",
                    "Inglés como idioma oficial",
                    "Barrera de coral patrimonio mundial",
                    "Diversidad étnica única"
                )
            )
        )
    }

    /**
     * Runs the default back handling and then calls finish, so pressing back, whether through
     * btnVolver or the system, closes this screen.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        finish()
    }
}
