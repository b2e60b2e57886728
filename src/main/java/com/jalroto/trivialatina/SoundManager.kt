/*
 * Plays short sound effects, each through its own MediaPlayer, using an on/off flag and a volume
 * cached from SharedPreferences. initialize must run first because it sets prefs and loads those
 * values. playSound reads only the cached fields, so a later change to the preferences takes
 * effect after updateSettings reloads them.
 */
package com.jalroto.trivialatina

import android.content.Context
import android.content.SharedPreferences
import android.media.MediaPlayer
import android.util.Log

class SoundManager(private val context: Context) {

    /**
     * Set only by initialize; calling updateSettings before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var prefs: SharedPreferences

    private var soundEffectsEnabled = true
    private var effectsVolume = 1.0f

    companion object {
        private const val TAG = "SoundManager"
    }

    fun initialize(preferences: SharedPreferences) {
        this.prefs = preferences
        loadSettings()
    }

    private fun loadSettings() {
        soundEffectsEnabled = prefs.getBoolean("efectosActivados", true)
        // Volume is stored as 0–100 and scaled to 0.0–1.0; the default 80 gives 0.8f.
        effectsVolume = prefs.getInt("volumenEfectos", 80) / 100f
    }


    private fun playSound(soundResource: Int) {
        if (!soundEffectsEnabled) return

        try {
            // A new player is created per call and released when it completes, so sounds can
            // overlap. Any exception, including a failed create, is only logged.
            val mp = MediaPlayer.create(context, soundResource)
            mp.setVolume(effectsVolume, effectsVolume)
            mp.setOnCompletionListener {
                it.release()
            }
            mp.start()
        } catch (e: Exception) {
            Log.e(TAG, "Error en sonido: ${e.message}")
        }
    }


    fun playButtonClick() {
        playSound(R.raw.sound_button_click)
    }

    fun playCorrectSound() {
        playSound(R.raw.sound_correct)
    }

    fun playIncorrectSound() {
        playSound(R.raw.sound_incorrect)
    }

    fun playVictorySound() {
        playSound(R.raw.sound_victory)
    }

    /**
     * Reuses the incorrect-answer sound.
     */
    fun playGameOverSound() {
        playIncorrectSound()
    }

    /**
     * Reuses the button-click sound.
     */
    fun playTimerTick() {
        playButtonClick()
    }


    fun playMenuMusic() {

    }

    fun playGameMusic() {

    }

    fun stopMusic() {

    }

    fun pauseMusic() {

    }

    fun resumeMusic() {

    }


    fun updateSettings() {
        loadSettings()
    }

    fun release() {

    }
}
