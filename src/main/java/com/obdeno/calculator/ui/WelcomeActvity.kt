/*
 * Entry screen: it stores a random UUID as the device id only when none is stored yet, then opens
 * HomeActivity and closes itself.
 */
package com.obdeno.calculator.ui

import android.os.Bundle
import android.text.TextUtils
import com.obdeno.calculator.AppStorage
import com.obdeno.calculator.BaseActivity
import java.util.UUID

class WelcomeActvity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (TextUtils.isEmpty(AppStorage.deviceId)) {
            AppStorage.deviceId = UUID.randomUUID().toString()
        }
        HomeActivity.show(this)
        finish()
    }
}
