// Stand-in for the ad network's banner: a plain placeholder of the given size in the container.
package com.obdeno.calculator.ad.loader

import android.app.Activity
import android.graphics.Color
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView

/**
 * Fills container with a single dark-grey text view that carries id as its tag.
 */
class BannerAd(activity: Activity, id: String, container: ViewGroup, width: Int, height: Int) {

    init {
        val placeholder = TextView(activity)
        placeholder.text = "广告"
        placeholder.gravity = Gravity.CENTER
        placeholder.setTextColor(Color.WHITE)
        placeholder.setBackgroundColor(Color.DKGRAY)
        placeholder.tag = id
        // Clearing first keeps exactly one banner in the container when it is filled again.
        container.removeAllViews()
        // width and height go straight into the params, so 445 and 90 give a 445-by-90 view, and
        // -1 or -2 mean match or wrap.
        container.addView(placeholder, FrameLayout.LayoutParams(width, height))
    }
}
