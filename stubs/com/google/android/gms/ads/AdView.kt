// Stand-in for Google Mobile Ads (an ad service no registry here serves), with only the members
// AdManager and the layouts use: ads load at once and showing one ends at once; nothing is displayed.
package com.google.android.gms.ads

import android.content.Context
import android.util.AttributeSet
import android.view.View
import com.google.android.gms.ads.rewarded.RewardItem

class AdRequest private constructor() {
    class Builder {
        fun build() = AdRequest()
    }
}

/** The banner: a View the layout inflates. */
class AdView(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    /**
     * Empty here; the real AdView requests and displays a banner.
     */
    fun loadAd(request: AdRequest) {}
    fun resume() {}
    fun pause() {}
    fun destroy() {}
}

abstract class FullScreenContentCallback {
    open fun onAdDismissedFullScreenContent() {}
    open fun onAdFailedToShowFullScreenContent(adError: AdError) {}
}

class AdError

fun interface OnUserEarnedRewardListener {
    fun onUserEarnedReward(rewardItem: RewardItem)
}
