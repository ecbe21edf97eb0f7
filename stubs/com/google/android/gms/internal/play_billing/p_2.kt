// Stand-in for the billing library's internal helper, under an obfuscated build's name: reads a
// response code from an intent and logs warnings.
package com.google.android.gms.internal.play_billing

import android.content.Intent
import android.util.Log
import com.android.billingclient.api.BillingResult

object p_2 {
    @JvmStatic
    fun a(intent: Intent?, tag: String): BillingResult {
        if (intent == null) {
            c(tag, "Got null intent!")
            return BillingResult(6)
        }
        return BillingResult(intent.getIntExtra("RESPONSE_CODE", 6))
    }

    @JvmStatic
    fun c(tag: String, message: String) {
        Log.w(tag, message)
    }
}
