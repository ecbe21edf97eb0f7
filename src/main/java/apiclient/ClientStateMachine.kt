/*
 * Holds the remote clients and options for one composite connection. A lock and condition let
 * threads block until a state signals them. The current state starts as a disconnected handler and
 * is swapped when connections start or fail.
 */
package apiclient

import android.content.Context
import api.Api
import app.session.dispatch.DelegatingHandler
import remote.RemoteClient
import java.util.concurrent.locks.Condition
import java.util.concurrent.locks.ReentrantLock

class ClientStateMachine(
    @JvmField val client: CompositeClient,
    @JvmField val clients: Map<Api, RemoteClient>,
    @JvmField val context: Context?,
    @JvmField val settings: Any?,
    @JvmField val options: Map<Api, Boolean>,
    @JvmField val availability: Any?,
    @JvmField val factory: Any?
) {
    @JvmField
    val lock = ReentrantLock()

    @JvmField
    val condition: Condition = lock.newCondition()

    @JvmField
    var state: ClientState = DelegatingHandler(DISCONNECTED, this)

    companion object {
        // The DelegatingHandler kind of the disconnected state.
        const val DISCONNECTED = 15
    }
}
