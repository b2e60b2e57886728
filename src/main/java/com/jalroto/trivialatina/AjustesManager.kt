/*
 * Stores game settings in a private preferences file and applies them to background music and
 * sound effects. cargarAjustes rebuilds an Ajustes from the stored keys, using the same defaults
 * as the data class. guardarAjustes writes every field and then applies the music and effect
 * volumes at once. The sound pool is built at construction and the music player is built on first
 * use; liberarRecursos releases both and sets them to null.
 */
package com.jalroto.trivialatina

import android.content.Context
import android.media.MediaPlayer
import android.media.SoundPool
import androidx.core.content.edit

class AjustesManager(private val context: Context) {

    /**
     * Keys read in cargarAjustes must match the ones written in guardarAjustes; a mismatched key
     * silently falls back to its default.
     */
    private val prefs = context.getSharedPreferences("AjustesPrefs", Context.MODE_PRIVATE)
    private var mediaPlayer: MediaPlayer? = null
    private var soundPool: SoundPool? = null
    /**
     * Maps a sound name to a SoundPool id; reproducirSonido plays only names present here.
     */
    private var soundIds = HashMap<String, Int>()

    /**
     * Defaults mirror the fallbacks in cargarAjustes. Volumes are read as percentages, for example
     * 80 becomes gain 0.8.
     */
    data class Ajustes(
        val musicaActivada: Boolean = true,
        val volumenMusica: Int = 80,
        val efectosActivados: Boolean = true,
        val volumenEfectos: Int = 90,
        val dificultad: String = "normal",
        val preguntasPorRonda: Int = 5,
        val tiempoPorPregunta: Int = 8
    )

    init {
        inicializarSonidos()
    }

    fun cargarAjustes(): Ajustes {
        return Ajustes(
            musicaActivada = prefs.getBoolean("musica_activada", true),
            volumenMusica = prefs.getInt("volumen_musica", 80),
            efectosActivados = prefs.getBoolean("efectos_activados", true),
            volumenEfectos = prefs.getInt("volumen_efectos", 90),
            dificultad = prefs.getString("dificultad", "normal") ?: "normal",
            preguntasPorRonda = prefs.getInt("preguntas_por_ronda", 5),
            tiempoPorPregunta = prefs.getInt("tiempo_por_pregunta", 8)
        )
    }

    fun guardarAjustes(ajustes: Ajustes) {
        prefs.edit {
            putBoolean("musica_activada", ajustes.musicaActivada)
            putInt("volumen_musica", ajustes.volumenMusica)
            putBoolean("efectos_activados", ajustes.efectosActivados)
            putInt("volumen_efectos", ajustes.volumenEfectos)
            putString("dificultad", ajustes.dificultad)
            putInt("preguntas_por_ronda", ajustes.preguntasPorRonda)
            putInt("tiempo_por_pregunta", ajustes.tiempoPorPregunta)
        }
        // Applied after saving so the running audio reflects the new values immediately.
        aplicarAjustes(ajustes)
    }

    private fun aplicarAjustes(ajustes: Ajustes) {
        if (ajustes.musicaActivada) {
            iniciarMusica(ajustes.volumenMusica)
        } else {
            // Pauses without releasing, so turning music back on resumes the same player.
            detenerMusica()
        }

        if (ajustes.efectosActivados) {
            soundPool?.setVolume(
                1,
                ajustes.volumenEfectos / 100f,
                ajustes.volumenEfectos / 100f
            )
        }
    }

    private fun inicializarSonidos() {
        val audioAttributes = android.media.AudioAttributes.Builder()
            .setUsage(android.media.AudioAttributes.USAGE_GAME)
            .setContentType(android.media.AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build()

        // Up to five effect streams can play at the same time.
        soundPool = SoundPool.Builder()
            .setMaxStreams(5)
            .setAudioAttributes(audioAttributes)
            .build()
    }

    private fun iniciarMusica(volumen: Int) {
        // The player is created only on the first start. If MediaPlayer.create returns null,
        // mediaPlayer stays null and the next call tries again.
        if (mediaPlayer == null) {
            mediaPlayer = MediaPlayer.create(context, R.raw.musica_fondo)?.apply {
                isLooping = true
                setVolume(volumen / 100f, volumen / 100f)
                start()
            }
        } else {
            mediaPlayer?.setVolume(volumen / 100f, volumen / 100f)
            // Starts only when not playing, so a volume change does not restart the track.
            if (!mediaPlayer?.isPlaying!!) {
                mediaPlayer?.start()
            }
        }
    }

    private fun detenerMusica() {
        mediaPlayer?.pause()
    }

    fun reproducirSonido(tipo: String) {
        // Settings are reread on every play, so toggling effects needs no restart.
        val ajustes = cargarAjustes()
        if (ajustes.efectosActivados && soundIds.containsKey(tipo)) {
            val volumen = ajustes.volumenEfectos / 100f
            // Equal left and right gain, priority 1, no loop, normal rate; volumenEfectos 90 plays
            // at 0.9.
            soundPool?.play(soundIds[tipo]!!, volumen, volumen, 1, 0, 1f)
        }
    }

    /**
     * Returns milliseconds chosen by the stored difficulty; an unknown value falls back to 8000,
     * the same as normal.
     */
    fun obtenerTiempoPorPregunta(): Int {
        val ajustes = cargarAjustes()
        return when (ajustes.dificultad) {
            "facil" -> 10000
            "normal" -> 8000
            "dificil" -> 6000
            else -> 8000
        }
    }

    /**
     * Clears the achievement and trivia statistics files, leaving these settings untouched.
     */
    fun reiniciarProgreso() {
        // Reiniciar logros
        val prefsLogros = context.getSharedPreferences("LogrosPrefs", Context.MODE_PRIVATE)
        prefsLogros.edit { clear() }

        // Reiniciar datos de la trivia
        val prefsStats = context.getSharedPreferences("TriviaPrefs", Context.MODE_PRIVATE)
        prefsStats.edit { clear() }
    }

    fun borrarTodosLosDatos() {
        // Afterwards cargarAjustes returns defaults, but the audio keeps its state until
        // guardarAjustes runs.
        prefs.edit { clear() }
        reiniciarProgreso()
    }

    /**
     * After this, effects and volume changes do nothing, while iniciarMusica would build a new
     * player.
     */
    fun liberarRecursos() {
        mediaPlayer?.release()
        mediaPlayer = null
        soundPool?.release()
        soundPool = null
    }
}
