/*
 * Tests DelegatingHandler's analytics paths: consent lookup, session timeout and resume, session
 * start, nameless events and network responses. Each test wraps a fresh, initialized
 * SessionComponent in a kind-0 handler, then reads the recorder's event names and the shared
 * SessionState.
 */
package app.session.dispatch

import analytics.AnalyticsService
import analytics.ConsentState
import analytics.EventLogger
import analytics.NetworkClient
import analytics.SessionComponent
import android.app.ActivityManager
import android.os.Bundle
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.IOException

@RunWith(RobolectricTestRunner::class)
class AnalyticsTest {
    private val service = AnalyticsService()
    /**
     * Initialized here because ensureReady() throws until initialize() has run.
     */
    private val component = SessionComponent(service).also { it.initialize() }
    private val handler = DelegatingHandler(0, component)
    private val state = component.getState()

    private fun events() = component.getRecorder().events.map { it.name }

    @Test
    fun consentCodeMapsOneCharacter() {
        // The handler's kind is checked as a number, and its target holds the mapped ConsentState.
        assertEquals(23, DelegatingHandler.forConsentCode("1").kind)
        assertEquals(ConsentState.GRANTED, DelegatingHandler.forConsentCode("1").target)
        assertEquals(ConsentState.DENIED, DelegatingHandler.forConsentCode("0").target)
    }

    @Test
    fun consentCodesThatMapToNothingAreUninitialized() {
        // Null, empty, two-character and unknown codes all give UNINITIALIZED. The code "10" shows
        // that its first character is not looked up on its own.
        for (code in listOf(null, "", "10", "x")) {
            assertEquals(ConsentState.UNINITIALIZED, DelegatingHandler.forConsentCode(code).target)
        }
    }

    @Test
    fun expiredSessionStartsAtOnceInForeground() {
        // A fresh activity time of 0 with no process entry registered gives an immediate "_s" and
        // leaves nothing pending.
        handler.checkSessionTimeout()
        assertEquals(listOf("_s"), events())
        assertFalse(state.startSessionPending.get())
    }

    @Test
    fun expiredSessionInBackgroundStaysPending() {
        val process = ActivityManager.RunningAppProcessInfo()
        process.pid = android.os.Process.myPid()
        process.importance = 400
        // This replaces the shadow's process list, so the handler sees only this entry for its own
        // pid, and the start stays pending.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ActivityManager::class.java)).setProcesses(listOf(process))
        handler.checkSessionTimeout()
        assertTrue(state.startSessionPending.get())
        assertEquals(emptyList<String>(), events())
    }

    @Test
    fun resumeAfterExpiryRefreshesIdentityAndStarts() {
        val id = service.getIdentityStore().id
        // One millisecond past the timeout is expired, so the identity is refreshed, the activity
        // time moves to the resume time and "_s" is logged.
        handler.onSessionResume(SESSION_END + 1)
        assertNotEquals(id, service.getIdentityStore().id)
        assertEquals(SESSION_END + 1, state.sessionActivityTime.get())
        assertEquals(listOf("_s"), events())
    }

    @Test
    fun resumeWithoutExpiryStartsOnlyWhenPending() {
        val id = service.getIdentityStore().id
        // Resuming at exactly the timeout only records the activity time.
        handler.onSessionResume(SESSION_END)
        assertEquals(SESSION_END, state.sessionActivityTime.get())
        assertEquals(emptyList<String>(), events())
        // A pending start runs even on an unexpired resume 1000 ms later, and the identity is
        // kept.
        state.startSessionPending.set(true)
        handler.onSessionResume(SESSION_END + 1000)
        assertEquals(listOf("_s"), events())
        assertEquals(id, service.getIdentityStore().id)
    }

    @Test
    fun startLogsSessionThenReferrer() {
        state.firstReferrer.set("fb-campaign")
        handler.startSession(5500)
        val recorder = component.getRecorder()
        // A start at 5500 gives session id 5, both as the user property and as the first event's
        // param.
        assertEquals(5L, recorder.userProperties["_sid"])
        assertEquals(listOf("_s", "_ssr"), events())
        assertEquals(5L, recorder.events[0].params!!.getLong("_sid"))
        assertEquals("fb-campaign", recorder.events[1].params!!.getString("_ffr"))
    }

    @Test
    fun startDoesNothingWhileDisabledAndSkipsMissingReferrer() {
        // While the service is disabled, startSession changes nothing: the flag, the activity time
        // and the events stay untouched.
        service.enabled = false
        state.startSessionPending.set(true)
        handler.startSession(5500)
        assertTrue(state.startSessionPending.get())
        assertEquals(0, state.sessionActivityTime.get())
        assertEquals(emptyList<String>(), events())
        service.enabled = true
        // With no referrer set, only "_s" is logged.
        handler.startSession(5500)
        assertEquals(listOf("_s"), events())
    }

    @Test
    fun eventWithoutNameIsLoggedAsError() {
        val logger = EventLogger()
        val params = Bundle()
        params.putString("reason", "missing")
        // A nameless event is recorded as "_err" and keeps its params.
        DelegatingHandler(0, logger).onEvent(null, "op", params)
        assertEquals("_err", logger.events.single().name)
        assertEquals("missing", logger.events.single().params!!.getString("reason"))
    }

    @Test(expected = IllegalStateException::class)
    fun eventWithNameThrows() {
        // A named event throws instead of being recorded.
        DelegatingHandler(0, EventLogger()).onEvent("purchase", "op", null)
    }

    @Test
    fun successfulResponseKeepsBodyAndFailureIsCounted() {
        val client = NetworkClient()
        val network = DelegatingHandler(0, client)
        network.onResponse("https://example.test", 200, null, byteArrayOf(1, 2), null)
        assertArrayEquals(byteArrayOf(1, 2), client.body)
        // An error at status 200 and a 500 without an error both count as failures and keep the
        // earlier body.
        network.onResponse("https://example.test", 200, IOException("reset"), byteArrayOf(3), null)
        network.onResponse("https://example.test", 500, null, byteArrayOf(4), null)
        assertEquals(2, client.failures)
        assertArrayEquals(byteArrayOf(1, 2), client.body)
    }

    companion object {
        /**
         * Equal to SESSION_TIMEOUT: 1,800,000 ms.
         */
        const val SESSION_END = 30 * 60 * 1000L
    }
}
