/*
 * Drives the handler end to end and prints the results rather than asserting them. It resumes a
 * session, looks up a consent code and connects an install referrer client, then prints what was
 * stored.
 */
package example

import analytics.AnalyticsService
import analytics.SessionComponent
import app.session.dispatch.DelegatingHandler
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import referrer.StoreReferrerClient
import sdk.SdkConfig
import settings.ReferrerSettings

// A caller of the handler: run it with `mvn -B -q test -Dtest=UsageExample`.
@RunWith(RobolectricTestRunner::class)
class UsageExample {
    @Test
    fun run() {
        val component = SessionComponent(AnalyticsService())
        component.initialize()
        component.getState().firstReferrer.set("fb_ad_42")
        // A fresh activity time of 0 makes a wall-clock resume expired, so a session starts and
        // the stored first referrer is logged as well.
        DelegatingHandler(0, component).onSessionResume(System.currentTimeMillis())
        for (event in component.getRecorder().events) {
            println("event ${event.name} ${event.params}")
        }

        println("consent code 1: ${DelegatingHandler.forConsentCode("1").target}")

        val app = RuntimeEnvironment.getApplication()
        // Initialized before connecting, as the referrer tests also do.
        SdkConfig.initialize(app)
        val client = StoreReferrerClient(0, "fb_ad_42")
        client.startConnection(DelegatingHandler(client, ReferrerSettings()))
        val prefs = app.getSharedPreferences("com.facebook.sdk.appEventPreferences", 0)
        println("install referrer: ${prefs.getString("install_referrer", null)}")
    }
}
