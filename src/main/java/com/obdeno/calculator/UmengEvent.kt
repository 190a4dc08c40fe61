/*
 * Event ids are the constant names, and the params carry only the url.
 */
package com.obdeno.calculator

enum class UmengEvent {
    click_apk_startdownload,
    apk_finishdownload;

    fun eventId(): String = name

    fun eventParams(url: String): Map<String, String> = mapOf("url" to url)
}
