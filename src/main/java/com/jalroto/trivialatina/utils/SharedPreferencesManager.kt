/*
 * Keeps an ad-free end time in private shared preferences and answers questions against it.
 * Disabling stores now plus ten minutes, and checks compare the current time with that value.
 * Removing the key makes reads fall back to 0, which means ads are on.
 */
package com.jalroto.trivialatina.utils

import android.content.Context
import android.content.SharedPreferences

class SharedPreferencesManager(private val context: Context) {

    private val prefs: SharedPreferences by lazy {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    }

    companion object {
        private const val PREFS_NAME = "TriviaLatinaPrefs"
        private const val KEY_ADS_DISABLED_UNTIL = "ads_disabled_until"
        /**
         * 10 * 60 * 1000 = 600,000 ms.
         */
        private const val ADS_DISABLE_DURATION = 10 * 60 * 1000L // 10 minutos
    }

    fun disableAdsForTenMinutes() {
        val endTime = System.currentTimeMillis() + ADS_DISABLE_DURATION
        // A repeat call overwrites the stored end time instead of adding to it.
        prefs.edit().putLong(KEY_ADS_DISABLED_UNTIL, endTime).apply()
        println("✅ Ads desactivados hasta: $endTime")
    }

    fun areAdsDisabled(): Boolean {
        val disabledUntil = prefs.getLong(KEY_ADS_DISABLED_UNTIL, 0)
        val currentTime = System.currentTimeMillis()
        // At exactly the end time ads count as on, and a missing key (0) always gives false.
        val isDisabled = currentTime < disabledUntil
        println("🔍 Estado ads: ${if (isDisabled) "DESACTIVADOS" else "ACTIVOS"}")
        return isDisabled
    }

    fun getRemainingTimeMinutes(): Int {
        val disabledUntil = prefs.getLong(KEY_ADS_DISABLED_UNTIL, 0)
        val currentTime = System.currentTimeMillis()
        val remainingMillis = disabledUntil - currentTime

        // Integer division truncates, so 119,999 ms gives 1. After expiry the negative remainder
        // is clamped to 0.
        val minutes = (remainingMillis / (1000 * 60)).toInt().coerceAtLeast(0)
        println("⏰ Tiempo restante: $minutes minutos")
        return minutes
    }

    // Verifica y limpia la preferencia si ya expiró
    fun checkAndClearIfExpired() {
        // The key is also removed when it was never set, which has no effect.
        if (!areAdsDisabled()) {
            prefs.edit().remove(KEY_ADS_DISABLED_UNTIL).apply()
            println("🔄 Limpiando preferencias expiradas")
        }
    }

    // Método para obtener el timestamp
    fun getAdsDisabledUntil(): Long {
        return prefs.getLong(KEY_ADS_DISABLED_UNTIL, 0)
    }

    // Método para resetear
    fun enableAds() {
        prefs.edit().remove(KEY_ADS_DISABLED_UNTIL).apply()
        println("🔓 Ads activados manualmente")
    }
}
