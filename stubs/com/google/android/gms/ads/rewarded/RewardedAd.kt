// Stand-in for Google Mobile Ads' rewarded ad (an ad service no registry here serves): the ad loads at once,
// and showing it ends at once: the reward is granted on the main looper's next turn, then the ad is dismissed.
package com.google.android.gms.ads.rewarded

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.OnUserEarnedRewardListener

class RewardedAd private constructor() {
    var fullScreenContentCallback: FullScreenContentCallback? = null

    fun show(activity: Activity, listener: OnUserEarnedRewardListener) {
        Handler(Looper.getMainLooper()).post {
            listener.onUserEarnedReward(RewardItem())
            fullScreenContentCallback?.onAdDismissedFullScreenContent()
        }
    }

    companion object {
        fun load(context: Context, adUnitId: String, request: AdRequest, callback: RewardedAdLoadCallback) {
            // Succeeds at once here; the real load is asynchronous and can fail.
            callback.onAdLoaded(RewardedAd())
        }
    }
}

class RewardItem

abstract class RewardedAdLoadCallback {
    abstract fun onAdLoaded(ad: RewardedAd)
}
