/*
 * loadAd ignores its request and always reports onAdLoaded, never onAdFailedToLoad as Google
 * Mobile Ads can.
 */
package com.google.android.gms.ads

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.View

/**
 * Stand-in for Google Mobile Ads, which can't be had here: the banner is a plain box (its
 * background comes from the layout) that loads at once and tells its listener later, on the main
 * thread, as the real one does.
 */
class AdView(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    var adListener: AdListener? = null

    fun loadAd(adRequest: AdRequest) {
        Handler(Looper.getMainLooper()).post { adListener?.onAdLoaded() }
    }
}

class AdRequest private constructor() {
    class Builder {
        fun build() = AdRequest()
    }
}

open class AdListener {
    open fun onAdLoaded() {}
    open fun onAdFailedToLoad(adError: LoadAdError) {}
    open fun onAdOpened() {}
    open fun onAdClicked() {}
    open fun onAdClosed() {}
    open fun onAdImpression() {}
}

class LoadAdError
