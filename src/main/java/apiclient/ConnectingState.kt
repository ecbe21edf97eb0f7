/*
 * Serves as the machine's state while its remote clients connect. begin() asks every remote client
 * to connect, and a connected callback wakes every thread waiting on the machine's condition. A
 * disconnect request or a connection failure installs a fresh disconnected handler.
 */
package apiclient

import android.content.Context
import android.os.Bundle
import api.Api
import app.session.dispatch.DelegatingHandler
import com.google.android.gms.common.ConnectionResult
import java.util.concurrent.locks.Lock

class ConnectingState(
    @JvmField val stateMachine: ClientStateMachine,
    settings: Any?,
    options: Map<Api, Boolean>,
    context: Context?,
    availability: Any?,
    lock: Lock,
    factory: Any?
) : ClientState {
    override fun begin() {
        for (apiClient in stateMachine.clients.values) {
            apiClient.connect()
        }
    }

    override fun connect() {
    }

    override fun disconnect(): Boolean {
        toDisconnected()
        return true
    }

    override fun execute(call: ApiCall?): ApiCall {
        // Calls are refused in this state rather than queued.
        throw IllegalStateException("GoogleApiClient is not connected yet.")
    }

    override fun onConnected(connectionHint: Bundle?) {
        // The lock must be held to signal the condition; signalAll without it throws
        // IllegalMonitorStateException.
        stateMachine.lock.lock()
        try {
            stateMachine.condition.signalAll()
        } finally {
            stateMachine.lock.unlock()
        }
    }

    override fun onConnectionSuspended(cause: Int) {
    }

    override fun onConnectionFailed(key: ConnectionResult?, value: Api?, connected: Boolean) {
        toDisconnected()
    }

    /**
     * The new state's begin() runs at once. In the client tests, that disconnects the remote
     * client.
     */
    private fun toDisconnected() {
        stateMachine.state = DelegatingHandler(ClientStateMachine.DISCONNECTED, stateMachine)
        stateMachine.state.begin()
    }
}
