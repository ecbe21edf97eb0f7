/*
 * Keeps analytics events and user properties in memory and defines the callback shapes for
 * intercepting events and for network responses. EventLogger appends each event to one list in
 * call order and keeps only the last value set for each property name. NetworkClient keeps the
 * body of the latest successful response and counts every other response as a failure.
 */
package analytics

import android.os.Bundle
import android.util.Log
import java.io.IOException

class Event(@JvmField val origin: String, @JvmField val name: String, @JvmField val params: Bundle?, @JvmField val timestamp: Long)

class EventLogger {
    @JvmField
    val events = ArrayList<Event>()

    @JvmField
    val userProperties = HashMap<String, Any?>()

    fun logEvent(timestamp: Long, params: Bundle?, origin: String, name: String) {
        events.add(Event(origin, name, params, timestamp))
    }

    fun logInternalEvent(origin: String, name: String, params: Bundle?, addToQueue: Boolean, sendNow: Boolean, timestamp: Long) {
        logEvent(timestamp, params, origin, name)
    }

    fun setUserProperty(timestamp: Long, value: Any?, origin: String, name: String) {
        userProperties[name] = value
    }
}

interface EventInterceptor {
    fun onEvent(name: String?, operation: String?, params: Bundle?)
}

interface NetworkCallback {
    fun onResponse(url: String?, status: Int, error: IOException?, body: ByteArray?, headers: MutableMap<String, MutableList<String>>?)
}

class NetworkClient {
    @JvmField
    var body: ByteArray? = null

    @JvmField
    var failures = 0

    fun handleResponse(url: String?, status: Int, error: IOException?, body: ByteArray?, headers: MutableMap<String, MutableList<String>>?) {
        // A response succeeds only when there is no error and the status is 2xx. A 200 that
        // carries an IOException still counts as a failure and keeps the earlier body.
        if (error == null && status in 200..299) {
            this.body = body
        } else {
            Log.w("NetworkClient", "Request to $url failed with status $status", error)
            failures++
        }
    }
}
