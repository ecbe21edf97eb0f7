// Stand-in for the Play Store's install referrer service, a device service: it answers a
// connection with the setup code it was given and, once connected, the referrer it was given.
package referrer

import android.os.Bundle
import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.InstallReferrerStateListener
import com.android.installreferrer.api.ReferrerDetails

class StoreReferrerClient(private val setupCode: Int, private val referrer: String?) : InstallReferrerClient() {
    private var ready = false

    override fun isReady(): Boolean = ready

    /**
     * Calls the listener at once on the calling thread, unlike the real service, which answers
     * later after binding.
     */
    override fun startConnection(listener: InstallReferrerStateListener) {
        ready = setupCode == 0
        listener.onInstallReferrerSetupFinished(setupCode)
    }

    override fun endConnection() {
        ready = false
    }

    override fun getInstallReferrer(): ReferrerDetails {
        check(ready) { "Service not connected" }
        val bundle = Bundle()
        bundle.putString("install_referrer", referrer)
        return ReferrerDetails(bundle)
    }
}
