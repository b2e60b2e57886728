/*
 * Serves one banner, one interstitial and one rewarded ad from a single shared object, and skips
 * ads whenever the preferences manager reports them disabled. initialize must run before any other
 * call: it stores the application context and preferences manager that every method reads, since
 * both are lateinit and throw if read before being set, and it starts loading both full-screen
 * ads. Each full-screen ad is cleared once used and a new one is loaded after it is dismissed or
 * fails to show. Callers get the outcome through callbacks, not return values.
 */
package com.jalroto.trivialatina

import android.app.Activity
import android.content.Context
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import com.jalroto.trivialatina.utils.SharedPreferencesManager

/**
 * Anuncios: banner, interstitial entre pantallas y rewarded para quitar anuncios 10 minutos
 */
object AdManager {

    private const val INTERSTITIAL_ID = "ca-app-pub-3940256099942544/1033173712"
    private const val REWARDED_ID = "ca-app-pub-3940256099942544/5224354917"

    /**
     * Set from applicationContext, so the object keeps no reference to the activity that was
     * passed to initialize.
     */
    private lateinit var context: Context
    private lateinit var prefsManager: SharedPreferencesManager
    /**
     * Null until a load succeeds and again after a shown ad closes; a failed load leaves it null.
     */
    private var interstitialAd: InterstitialAd? = null
    private var rewardedAd: RewardedAd? = null

    fun initialize(context: Context, prefsManager: SharedPreferencesManager) {
        this.context = context.applicationContext
        this.prefsManager = prefsManager
        loadInterstitialAd()
        loadRewardedAd()
    }

    fun setupBannerAd(adView: AdView) {
        if (!prefsManager.areAdsDisabled()) {
            adView.loadAd(AdRequest.Builder().build())
        }
    }

    fun showInterstitialAd(activity: Activity, onAdClosed: () -> Unit) {
        val ad = interstitialAd
        // With ads disabled or nothing loaded yet, the continuation runs at once, so the caller's
        // navigation never waits for an ad.
        if (prefsManager.areAdsDisabled() || ad == null) {
            onAdClosed()
            return
        }
        ad.fullScreenContentCallback = object : FullScreenContentCallback() {
            override fun onAdDismissedFullScreenContent() {
                // Cleared before reloading so the same ad object is never shown twice; the new
                // load fills the field later and asynchronously.
                interstitialAd = null
                loadInterstitialAd()
                onAdClosed()
            }

            // A failure to show takes the dismissal path, so onAdClosed still runs and the caller
            // moves on.
            override fun onAdFailedToShowFullScreenContent(adError: AdError) = onAdDismissedFullScreenContent()
        }
        ad.show(activity)
    }

    fun getRemainingNoAdsTime(): Int = prefsManager.getRemainingTimeMinutes()

    fun isRewardedAdLoaded(): Boolean = rewardedAd != null

    fun showRewardedAd(activity: Activity, onRewarded: () -> Unit) {
        // With no rewarded ad loaded this returns without calling onRewarded; callers can check
        // isRewardedAdLoaded first.
        val ad = rewardedAd ?: return
        // Cleared before show, so a second call while this ad is on screen finds null and returns.
        rewardedAd = null
        ad.fullScreenContentCallback = object : FullScreenContentCallback() {
            override fun onAdDismissedFullScreenContent() = loadRewardedAd()

            override fun onAdFailedToShowFullScreenContent(adError: AdError) = onAdDismissedFullScreenContent()
        }
        // The lambda is the reward listener, separate from dismissal: a failed or skipped ad
        // reloads but never calls onRewarded.
        ad.show(activity) {
            onRewarded()
        }
    }

    private fun loadInterstitialAd() {
        InterstitialAd.load(context, INTERSTITIAL_ID, AdRequest.Builder().build(), object : InterstitialAdLoadCallback() {
            override fun onAdLoaded(ad: InterstitialAd) {
                interstitialAd = ad
            }
        })
    }

    private fun loadRewardedAd() {
        RewardedAd.load(context, REWARDED_ID, AdRequest.Builder().build(), object : RewardedAdLoadCallback() {
            override fun onAdLoaded(ad: RewardedAd) {
                rewardedAd = ad
            }
        })
    }
}
