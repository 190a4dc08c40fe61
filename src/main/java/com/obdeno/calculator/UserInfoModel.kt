/*
 * Gives the stored device id, or an empty string when none is stored.
 */
package com.obdeno.calculator

object UserInfoModel {

    fun getDeviceId(): String = AppStorage.deviceId ?: ""
}
