// Stand-in for the ad network's reward: records the completed reward play.
package com.obdeno.calculator.ad.player

import android.app.Activity
import com.obdeno.calculator.image.Logger

object AdPlayer {

    fun play(activity: Activity) {
        // Writes one "reward play complete" line, with the activity's class name, under Logger's
        // tag.
        Logger.log("reward play complete: ${activity.localClassName}")
    }
}
