/*
 * Tests many kinds of DelegatingHandler target: the per-class cache, billing and permission
 * results, launching, content payloads, input content, install referrers, enum sets, dialog
 * fragments, cancellation, menus and pending actions. SdkConfig is initialized before each test
 * because getApplicationContext() throws until it is.
 */
package app.session.dispatch

import android.app.Activity
import android.app.Dialog
import android.content.ClipData
import android.content.ClipDescription
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.ResultReceiver
import android.util.SparseArray
import android.view.ContentInfo
import android.view.View
import android.widget.FrameLayout
import androidx.activity.result.ActivityResult
import androidx.appcompat.widget.ActionMenuView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentManager.LaunchedFragmentInfo
import androidx.fragment.app.SpecialEffectsController
import clip.InputContentHolder
import com.android.billingclient.api.ProxyBillingActivityV2
import compat.CompatBridge
import engine.ScriptRuntime
import json.JsonIoFailure
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.util.ReflectionHelpers
import referrer.StoreReferrerClient
import safety.ExceptionGuard
import sdk.SdkConfig
import settings.ReferrerSettings
import sociallogin.LoginBridge
import java.util.EnumSet
import java.util.Observable

/**
 * Abstract, so the cache cannot create an instance of it.
 */
abstract class Unmakeable : Observable()

enum class Color { RED }

/**
 * Supplies generic return types for the enum-set factory: one with a concrete enum argument and
 * one with a wildcard.
 */
abstract class EnumSets {
    abstract fun colors(): EnumSet<Color>

    abstract fun anything(): EnumSet<*>
}

/**
 * Keeps the last permission result so the test can compare the request code, permissions and
 * grants.
 */
class RecordingFragment : Fragment() {
    var request: Triple<Int, List<String>, List<Int>>? = null

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        request = Triple(requestCode, permissions.toList(), grantResults.toList())
    }
}

@RunWith(RobolectricTestRunner::class)
class DelegatingHandlerTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * The preference file in which the referrer tests check install_referrer and
     * is_referrer_updated.
     */
    private fun prefs() = app.getSharedPreferences("com.facebook.sdk.appEventPreferences", 0)

    @Before
    fun initializeSdk() {
        SdkConfig.initialize(app)
    }

    /**
     * True when any message logged under the tag contains the text.
     */
    private fun logged(tag: String, text: String) = ShadowLog.getLogsForTag(tag).any { text in it.msg }

    @Test
    fun cacheMakesOneInstancePerClass() {
        // The shared cache must return the same object for repeated requests for one class.
        val cache = DelegatingHandler.getInstance()!!
        val first = cache.getOrCreateCached(Observable::class.java)
        assertNotNull(first)
        assertSame(first, cache.getOrCreateCached(Observable::class.java))
    }

    @Test
    fun cacheKeepsNothingForAClassThatCannotBeMade() {
        // A fresh kind-0 cache targets a SparseArray, which stays empty when construction fails
        // and returns null.
        val cache = DelegatingHandler(0)
        assertNull(cache.getOrCreateCached(Unmakeable::class.java))
        assertEquals(0, (cache.target as SparseArray<*>).size())
    }

    @Test
    fun billingResultReachesReceiverAndActivityFinishes() {
        // For both OK and canceled results, the RESPONSE_CODE extra must reach the receiver
        // unchanged, and the activity must finish.
        for ((resultCode, billingCode) in listOf(Activity.RESULT_OK to 0, Activity.RESULT_CANCELED to 3)) {
            val activity = Robolectric.buildActivity(ProxyBillingActivityV2::class.java).create().get()
            var received = -1
            activity.x = object : ResultReceiver(null) {
                override fun onReceiveResult(code: Int, data: Bundle?) {
                    received = code
                }
            }
            DelegatingHandler(3, activity).onActivityResult(ActivityResult(resultCode, Intent().putExtra("RESPONSE_CODE", billingCode)))
            assertEquals(billingCode, received)
            assertTrue(activity.isFinishing)
        }
        // Across both rounds, exactly one message is logged under the activity's tag.
        assertEquals(1, ShadowLog.getLogsForTag("ProxyBillingActivityV2").size)
    }

    @Test
    fun permissionResultGoesToOldestRequestingFragment() {
        val manager = FragmentManager()
        val fragment = RecordingFragment()
        // f1 is active and was requested first, with code 7. f2 is pending but has no fragment.
        manager.fragmentStore.active["f1"] = fragment
        manager.launchedFragments.add(LaunchedFragmentInfo("f1", 7))
        manager.launchedFragments.add(LaunchedFragmentInfo("f2", 8))
        // The insertion-ordered map keeps CAMERA before MIC, so true and false arrive as grants 0
        // and -1 in that order.
        DelegatingHandler(0, manager).onActivityResult(linkedMapOf("CAMERA" to true, "MIC" to false))
        assertEquals(Triple(7, listOf("CAMERA", "MIC"), listOf(0, -1)), fragment.request)
    }

    @Test
    fun permissionResultWithoutRequestOrFragmentIsOnlyLogged() {
        val manager = FragmentManager()
        // With no launched entry, only a log line appears. With an entry whose fragment is
        // missing, the log names its key.
        DelegatingHandler(0, manager).onActivityResult(mapOf("CAMERA" to true))
        assertTrue(logged("FragmentManager", "No permissions were requested"))
        manager.launchedFragments.add(LaunchedFragmentInfo("gone", 1))
        DelegatingHandler(0, manager).onActivityResult(mapOf("CAMERA" to true))
        assertTrue(logged("FragmentManager", "unknown Fragment gone"))
    }

    @Test
    fun launcherStartsIntentForResult() {
        val activity = Robolectric.buildActivity(Activity::class.java).create().get()
        // Wrapping an activity gives startForResult and getActivity, and the shadow records the
        // request code and intent.
        val launcher = DelegatingHandler(activity)
        val intent = Intent("app.session.PICK")
        launcher.startForResult(42, intent)
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(42, started.requestCode)
        assertSame(intent, started.intent)
        assertSame(activity, launcher.getActivity())
    }

    @Test
    fun payloadHoldsEverythingSet() {
        val clip = ClipData.newPlainText("label", "text")
        val extras = Bundle()
        extras.putString("a", "1")
        extras.putInt("b", 2)
        val link = Uri.parse("https://example.test/item")
        // The clip-and-source constructor builds a payload, and every setter must carry into the
        // platform ContentInfo.
        val builder = DelegatingHandler(clip, ContentInfo.SOURCE_CLIPBOARD)
        builder.setFlags(ContentInfo.FLAG_CONVERT_TO_PLAIN_TEXT)
        builder.setExtras(extras)
        builder.setLinkUri(link)
        val info = builder.build().payload.info
        assertSame(clip, info.clip)
        assertEquals(ContentInfo.SOURCE_CLIPBOARD, info.source)
        assertEquals(ContentInfo.FLAG_CONVERT_TO_PLAIN_TEXT, info.flags)
        // Extras are compared by key set, since Bundle has no value equality.
        assertEquals(setOf("a", "b"), info.extras!!.keySet())
        assertEquals(link, info.linkUri)
    }

    @Test
    fun inputContentUsesPlatformHolderFromApi25AndBridgeBelow() {
        val content = Uri.parse("content://app.session/image/1")
        val description = ClipDescription("image", arrayOf("image/png"))
        val link = Uri.parse("https://example.test/image")
        // At the runner's SDK level the target is an InputContentHolder. With SDK_INT forced to 24
        // it is a CompatBridge holding the same three values.
        val info = (DelegatingHandler(content, description, link).target as InputContentHolder).info
        assertEquals(listOf(content, description, link), listOf(info.contentUri, info.description, info.linkUri))
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 24)
        try {
            val bridge = DelegatingHandler(content, description, link).target as CompatBridge
            assertEquals(listOf(content, description, link), listOf(bridge.contentUri, bridge.description, bridge.linkUri))
        } finally {
            // Set back in finally, so a failed assertion cannot leave 24 in place.
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 35)
        }
    }

    @Test
    fun installReferrerFromFacebookIsStored() {
        // With status 0, both sample referrers are saved and flagged as updated, and the client is
        // no longer ready.
        for (referrer in listOf("fb123", "facebook_ads")) {
            val client = StoreReferrerClient(0, referrer)
            client.startConnection(DelegatingHandler(client, ReferrerSettings()))
            assertEquals(referrer, prefs().getString("install_referrer", null))
            assertTrue(prefs().getBoolean("is_referrer_updated", false))
            assertFalse(client.isReady)
        }
    }

    @Test
    fun installReferrerOtherCodesAndReferrers() {
        // Code 1 leaves the flag unset, and code 2 sets it without storing. Code 0 with a
        // non-matching referrer also flags it without storing.
        for ((code, referrer, updated) in listOf(Triple(1, "fb1", false), Triple(2, "fb2", true), Triple(0, "utm_source=mail", true))) {
            // Cleared each round, so a value left from an earlier round cannot satisfy the
            // assertions.
            prefs().edit().clear().commit()
            val client = StoreReferrerClient(code, referrer)
            client.startConnection(DelegatingHandler(client, ReferrerSettings()))
            assertNull(prefs().getString("install_referrer", null))
            assertEquals(updated, prefs().getBoolean("is_referrer_updated", false))
        }
    }

    @Test
    fun installReferrerFailureBlocksTheHandler() {
        val handler = DelegatingHandler(StoreReferrerClient(2, "fb"), ReferrerSettings())
        // Called directly with 0, this leaves the handler blocked in ExceptionGuard, and the later
        // call writes nothing.
        handler.onInstallReferrerSetupFinished(0)
        assertTrue(ExceptionGuard.isBlocked(handler))
        handler.onInstallReferrerSetupFinished(2)
        assertFalse(prefs().getBoolean("is_referrer_updated", false))
    }

    @Test
    fun enumSetFactoryMakesEmptySetOfTheArgument() {
        // The handler reads the EnumSet's type argument from the generic return type and builds an
        // empty set of that enum.
        val set = DelegatingHandler(0, EnumSets::class.java.getMethod("colors").genericReturnType).construct()
        assertEquals(EnumSet.noneOf(Color::class.java), set)
    }

    @Test
    fun enumSetFactoryRejectsWildcardAndRawTypes() {
        // A wildcard argument and the raw EnumSet class both fail with JsonIoFailure.
        for (type in listOf(EnumSets::class.java.getMethod("anything").genericReturnType, EnumSet::class.java)) {
            assertTrue(runCatching { DelegatingHandler(0, type).construct() }.exceptionOrNull() is JsonIoFailure)
        }
    }

    @Test
    fun dialogFragmentSetsItsViewAsContentUnlessItHasAParent() {
        val fragment = DialogFragment()
        fragment.showsDialog = true
        fragment.view = View(app)
        fragment.dialog = Dialog(app)
        // With showsDialog on, a view and a dialog, the call gives the view a parent.
        DelegatingHandler(0, fragment).onChanged(fragment)
        assertNotNull(fragment.view!!.parent)
        fragment.view = View(app)
        // A view that already has a parent makes the same call throw IllegalStateException.
        FrameLayout(app).addView(fragment.view)
        assertTrue(runCatching { DelegatingHandler(0, fragment).onChanged(fragment) }.exceptionOrNull() is IllegalStateException)
    }

    @Test
    fun cancelReportsLoginOrShareAndCancelsOperations() {
        val bridge = LoginBridge()
        bridge.mode = 1
        // Kind 2 evaluates the login or the share cancel script, depending on the mode.
        DelegatingHandler(2, bridge).onCancel()
        assertEquals("cc.onFacebookLoginCancel()", ScriptRuntime.scripts.last())
        bridge.mode = 2
        DelegatingHandler(2, bridge).onCancel()
        assertEquals("cc.onFacebookShareCancel()", ScriptRuntime.scripts.last())
        val operation = SpecialEffectsController.Operation()
        // Kind 0 marks a special-effects operation as canceled.
        DelegatingHandler(0, operation).onCancel()
        assertTrue(operation.canceled)
    }

    @Test
    fun menuItemIsNeverHandled() {
        val menuView = ActionMenuView()
        // Selection returns false both without a listener and with a Toolbar handler as the
        // listener.
        assertFalse(DelegatingHandler(0, menuView).onMenuItemSelected(null, null))
        menuView.onMenuItemClickListener = DelegatingHandler(0, Toolbar())
        assertFalse(DelegatingHandler(0, menuView).onMenuItemSelected(null, null))
    }

    @Test
    fun flushRunsPendingActions() {
        val activity = FragmentActivity()
        val ran = ArrayList<Int>()
        activity.fragments.pending.add(Runnable { ran.add(1) })
        activity.fragments.pending.add(Runnable { ran.add(2) })
        // Pending actions run in insertion order, and the queue ends empty.
        DelegatingHandler(0, activity).flush()
        assertEquals(listOf(1, 2), ran)
        assertTrue(activity.fragments.pending.isEmpty())
    }
}
