// Stand-in for the ad network (no ad SDK is named in the app): reports to the AdListener as a network would.
package com.obdeno.calculator.ad.loader

import android.app.Activity
import android.os.Handler
import android.os.Looper
import com.obdeno.calculator.ad.AdListener

class AdManager(activity: Activity) {

    private val handler = Handler(Looper.getMainLooper())
    private var adListener: AdListener? = null

    fun setAdListener(listener: AdListener) {
        adListener = listener
    }

    fun load(id: String) {
        // Reports on a later main-loop turn to whichever listener is set by then: an empty id
        // gives onAdLoadedError, and any other id gives onAdLoaded.
        handler.post { if (id.isEmpty()) adListener?.onAdLoadedError() else adListener?.onAdLoaded() }
    }

    fun showAd() {
        // Calls shown, play complete and closed in that order, all synchronously.
        adListener?.onAdShowed()
        adListener?.onAdPlayComplete()
        adListener?.onAdClosed()
    }
}
