/*
 * Holds the state a session component shares: whether analytics is enabled, a random identity that
 * can be regenerated, and atomic session fields. SessionComponent bundles that state with a debug
 * logger and an event recorder. It remembers the thread that built it, and ensureReady() fails
 * until initialize() has run.
 */
package analytics

import android.util.Log
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference

class AnalyticsService {
    @JvmField
    var enabled = true

    private val identityStore = IdentityStore()

    fun isEnabled(): Boolean = enabled

    fun getIdentityStore(): IdentityStore = identityStore
}

class IdentityStore {
    @JvmField
    var id: String = UUID.randomUUID().toString()

    fun refresh() {
        id = UUID.randomUUID().toString()
    }
}

class SessionState {
    @JvmField
    val startSessionPending = AtomicBoolean()

    @JvmField
    val sessionActivityTime = AtomicLong()

    @JvmField
    val sessionId = AtomicLong()

    @JvmField
    val firstReferrer = AtomicReference<String?>()

    /**
     * Expiry is strict. With the last activity at 0, a time of 1,800,000 is not expired, but
     * 1,800,001 is.
     */
    fun isSessionExpired(time: Long): Boolean = time - sessionActivityTime.get() > SESSION_TIMEOUT

    companion object {
        const val SESSION_TIMEOUT = 30 * 60 * 1000L
    }
}

class LogChannel {
    fun log(message: String) {
        Log.d("Analytics", message)
    }

    fun logValue(value: Any?, message: String) {
        Log.d("Analytics", "$message: $value")
    }
}

class AnalyticsLogger {
    @JvmField
    val debug = LogChannel()
}

class SessionComponent(@JvmField val service: AnalyticsService) {
    /**
     * Captured when the component is built, so ensureWorkerThread throws IllegalStateException on
     * any other thread.
     */
    private val workerThread = Thread.currentThread()
    private val state = SessionState()
    private val logger = AnalyticsLogger()
    private val recorder = EventLogger()
    private var ready = false

    fun initialize() {
        ready = true
    }

    fun ensureWorkerThread() {
        check(Thread.currentThread() === workerThread) { "Called off the worker thread" }
    }

    fun ensureReady() {
        check(ready) { "Not initialized" }
    }

    fun getState(): SessionState = state

    fun getLogger(): AnalyticsLogger = logger

    fun getRecorder(): EventLogger = recorder
}
