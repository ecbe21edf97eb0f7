/*
 * Stores the latest connection result and forwards completion or suspension to a ClientState.
 * checkCompletion does nothing until a result is stored; it then reports onConnected on success
 * and onConnectionFailed otherwise.
 */
package apiclient

import com.google.android.gms.common.ConnectionResult
import java.util.concurrent.locks.ReentrantLock

class CompositeClient(@JvmField val callbacks: ClientState) {
    @JvmField
    val lock = ReentrantLock()

    @JvmField
    var connectionResult: ConnectionResult? = null

    @JvmField
    var suspended = false

    @JvmField
    var scopes: Set<String> = emptySet()

    companion object {
        @JvmStatic
        fun checkCompletion(client: CompositeClient) {
            val result = client.connectionResult ?: return
            if (result.isSuccess) {
                client.callbacks.onConnected(null)
            } else {
                // On failure no Api is passed, and connected is false.
                client.callbacks.onConnectionFailed(result, null, false)
            }
        }

        // The stored result is dropped, so completion waits for a new one.
        @JvmStatic
        fun dispatchSuspended(client: CompositeClient, cause: Int) {
            client.connectionResult = null
            client.callbacks.onConnectionSuspended(cause)
        }
    }
}
