/*
 * Tests the client state machine with one Api mapped to one RemoteClient. Callbacks flow from the
 * handler to the composite, then to the ConnectingState, then to the machine. A remote client
 * counts as connected when getService() succeeds.
 */
package app.session.dispatch

import api.Api
import apiclient.ClientStateMachine
import apiclient.CompositeClient
import apiclient.ConnectingState
import android.os.DeadObjectException
import com.google.android.gms.common.ConnectionResult
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import remote.RemoteClient
import remote.RemoteService
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class ClientTest {
    private val service = RemoteService()
    private val remote = RemoteClient(service)
    private val api = Api()
    /**
     * The machine's own composite has a handler with a null target, and its state starts
     * disconnected.
     */
    private val machine = ClientStateMachine(CompositeClient(DelegatingHandler(0, null)), mapOf(api to remote), null, null, mapOf(api to true), null, null)
    private val connecting = ConnectingState(machine, null, machine.options, null, null, machine.lock, null)
    private val composite = CompositeClient(connecting)
    private val callbacks = DelegatingHandler(0, composite)

    private fun isConnected() = runCatching { remote.getService() }.isSuccess

    @Test
    fun connectedClientWakesWaiters() {
        machine.state = connecting
        // The lock is taken first, so signalAll cannot run until await has released the lock and
        // is waiting.
        machine.lock.lock()
        Thread { callbacks.onClientConnected(null) }.start()
        val woken = machine.condition.await(5, TimeUnit.SECONDS)
        machine.lock.unlock()
        assertTrue(woken)
        // The success result is stored, and the connecting state stays current.
        assertSame(ConnectionResult.RESULT_SUCCESS, composite.connectionResult)
        assertSame(connecting, machine.state)
    }

    @Test
    fun failedConnectionReturnsMachineToDisconnected() {
        remote.connect()
        machine.state = connecting
        val failure = ConnectionResult(ConnectionResult.NETWORK_ERROR)
        // A failure stores the result and installs a disconnected handler, whose begin()
        // disconnects the remote client.
        callbacks.onClientConnectionFailed(failure)
        assertSame(failure, composite.connectionResult)
        assertEquals(ClientStateMachine.DISCONNECTED, (machine.state as DelegatingHandler).kind)
        assertFalse(isConnected())
    }

    @Test
    fun suspensionsAlternateBetweenNotifyAndDispatch() {
        composite.connectionResult = ConnectionResult.RESULT_SUCCESS
        // The first suspension only sets the flag and keeps the result.
        callbacks.onClientConnectionSuspended(1)
        assertTrue(composite.suspended)
        assertSame(ConnectionResult.RESULT_SUCCESS, composite.connectionResult)
        // The second clears the flag and goes through dispatchSuspended, which drops the result.
        callbacks.onClientConnectionSuspended(1)
        assertFalse(composite.suspended)
        assertNull(composite.connectionResult)
    }

    @Test
    fun disconnectedStateConnectsAndDisconnects() {
        val disconnected = machine.state
        machine.client.scopes = setOf("email")
        // connect() installs and starts a ConnectingState, which connects the remote client.
        disconnected.connect()
        assertTrue(machine.state is ConnectingState)
        assertTrue(isConnected())
        // begin() disconnects the remote clients and clears the composite's scopes.
        disconnected.begin()
        assertFalse(isConnected())
        assertEquals(emptySet<String>(), machine.client.scopes)
        // While disconnected, disconnect() reports true and execute throws IllegalStateException.
        assertTrue(disconnected.disconnect())
        assertTrue(runCatching { disconnected.execute(null) }.exceptionOrNull() is IllegalStateException)
    }

    @Test
    fun remoteServiceOnlyWhileConnected() {
        val handler = DelegatingHandler(0, remote)
        // Before connect(), the DeadObjectException from getService() reaches the caller.
        assertTrue(runCatching { handler.getRemoteService() }.exceptionOrNull() is DeadObjectException)
        remote.connect()
        assertSame(service, handler.getRemoteService())
    }
}
