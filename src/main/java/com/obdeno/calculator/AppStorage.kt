/*
 * Stores the device id in the private "app_storage" preferences, reached through App.instance, so
 * App.onCreate must run first.
 */
package com.obdeno.calculator

import android.content.Context

object AppStorage {

    private val prefs
        get() = App.instance.getSharedPreferences("app_storage", Context.MODE_PRIVATE)

    var deviceId: String?
        get() = prefs.getString("deviceId", null)
        set(value) = prefs.edit().putString("deviceId", value).apply()
}
