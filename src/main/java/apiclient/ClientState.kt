/*
 * Declares connection callbacks for an API client. ClientCallbacks receives the raw outcomes, and
 * each ClientState decides how a state machine reacts to begin, connect, disconnect, call
 * execution and connection events.
 */
package apiclient

import android.os.Bundle
import api.Api
import com.google.android.gms.common.ConnectionResult

open class ApiCall

interface ClientCallbacks {
    fun onClientConnected(connectionHint: Bundle?)

    fun onClientConnectionFailed(result: ConnectionResult)

    fun onClientConnectionSuspended(cause: Int)
}

interface ClientState {
    fun begin()

    fun connect()

    fun disconnect(): Boolean

    fun execute(call: ApiCall?): ApiCall

    fun onConnected(connectionHint: Bundle?)

    fun onConnectionSuspended(cause: Int)

    fun onConnectionFailed(key: ConnectionResult?, value: Api?, connected: Boolean)
}
