/*
 * Tracks whether a remote connection is open and hands out the service only while it is. Before
 * connect() or after disconnect(), getService() throws DeadObjectException.
 */
package remote

import android.os.DeadObjectException

open class RemoteService

class RemoteClient(private val service: RemoteService) {
    private var connected = false

    fun connect() {
        connected = true
    }

    fun disconnect() {
        connected = false
    }

    @Throws(DeadObjectException::class)
    fun getService(): RemoteService {
        if (!connected) {
            throw DeadObjectException()
        }
        return service
    }
}
