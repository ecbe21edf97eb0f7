// Stand-in for the billing library's proxy activity and result: billing is a store service, so
// this computes nothing paid; it only carries the response code it is handed.
package com.android.billingclient.api

import android.app.Activity
import android.os.ResultReceiver

class ProxyBillingActivityV2 : Activity() {
    @JvmField
    var x: ResultReceiver? = null
}

/**
 * Carries only the code, no debug message.
 */
class BillingResult(@JvmField val b: Int)
