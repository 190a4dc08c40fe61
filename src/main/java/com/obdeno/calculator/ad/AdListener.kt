/*
 * Callbacks that an ad loader makes on load, show, skip, completion and close.
 */
package com.obdeno.calculator.ad

interface AdListener {
    fun onAdError()
    fun onAdLoadedError()
    fun onAdClosed()
    fun onAdLoaded()
    fun onAdPlayComplete()
    fun onAdShowed()
    fun onAdSkip()
}
