/*
 * Routes many unrelated framework callbacks through one object. The constructor used fixes an
 * integer kind and a target, and each overridden method casts target to the type its role needs
 * and forwards the work there. Only onActivityResult and onCancel branch on kind; every other
 * method assumes target already holds its expected type and fails with ClassCastException
 * otherwise. The session methods share a SessionComponent target: checkSessionTimeout and
 * onSessionResume set a pending-start flag, and startSession stores a session id and clears it.
 * The companion lazily creates one shared kind-0 instance whose SparseArray target backs
 * getOrCreateCached.
 */
package app.session.dispatch

import analytics.ConsentCodes
import analytics.ConsentState
import analytics.EventInterceptor
import analytics.EventLogger
import analytics.NetworkCallback
import analytics.NetworkClient
import analytics.SessionComponent

import api.Api

import apiclient.ApiCall
import apiclient.ClientCallbacks
import apiclient.ClientState
import apiclient.ClientStateMachine
import apiclient.CompositeClient
import apiclient.ConnectingState

import cancel.CancelListener

import clip.InputContentHolder

import compat.CompatBridge

import contentinfo.Payload
import contentinfo.PayloadBuilder
import contentinfo.PlatformContentInfo

import contentwrap.PlatformPayload

import json.JsonIoFailure

import launcher.ActivityLauncher

import menu.MenuCallback
import menu.MenuModel

import reflection.ObjectFactory

import remote.RemoteClient
import remote.RemoteService

import safety.ExceptionGuard

import sdk.SdkConfig

import settings.ReferrerSettings

import social.LoginCallback

import sociallogin.LoginBridge

import android.app.Activity
import android.app.ActivityManager
import android.content.ClipData
import android.content.ClipDescription
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.DeadObjectException
import android.os.RemoteException
import android.os.SystemClock
import android.text.TextUtils
import android.util.Log
import android.util.SparseArray
import android.view.ContentInfo
import android.view.MenuItem

import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import androidx.appcompat.widget.ActionMenuView
import androidx.appcompat.widget.Toolbar
import androidx.appcompat.widget.ActionMenuView.OnMenuItemClickListener
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer

import com.android.billingclient.api.ProxyBillingActivityV2
import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.InstallReferrerStateListener
import com.android.installreferrer.api.ReferrerDetails
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.internal.play_billing.p_2

import java.io.IOException
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import java.util.Collections
import java.util.EnumSet
import java.util.Observable
import java.util.WeakHashMap


// One object serving many callback roles: `kind` selects the behaviour of methods
// shared by several roles, `target` holds the object the chosen role works on.
class DelegatingHandler : ActivityResultCallback<Any?>, ActivityLauncher, PayloadBuilder, ClientCallbacks,
    ClientState, InstallReferrerStateListener, ObjectFactory, MenuCallback, OnMenuItemClickListener, Observer<Any?>, CancelListener,
    LoginCallback, EventInterceptor, NetworkCallback {

    /**
     * Fixed at construction. Apart from the single-argument constructor, only onActivityResult (3
     * versus any other value) and onCancel (2 versus any other value) read it.
     */
    @JvmField
    val kind: Int

    /**
     * Holds no declared type, so each method casts it to its own expected type; it must match the
     * role the instance was built for.
     */
    @JvmField
    var target: Any?

    constructor(kind: Int, target: Any?) {
        this.kind = kind
        this.target = target
    }

    constructor(kind: Int, flag: Boolean) {
        this.kind = kind
        this.target = null
    }

    constructor(kind: Int) {
        this.kind = kind
        // Kind 29 gets no target and kind 6 gets a set whose elements are held weakly and drop out
        // once collected. Every other kind gets a SparseArray, including kind 0 from getInstance.
        this.target = when (kind) {
            29 -> null
            6 -> Collections.newSetFromMap(WeakHashMap<Any, Boolean>())
            else -> SparseArray<Any?>()
        }
    }

    /**
     * Stores only the client, which onInstallReferrerSetupFinished later casts back from target.
     */
    constructor(client: InstallReferrerClient?, settings: ReferrerSettings?) {
        this.kind = 11
        this.target = client
    }

    constructor(m: Map<*, *>?) {
        this.kind = 22
        this.target = m
    }

    constructor(type: Uri?, description: ClipDescription?, clip: Uri?) {
        this.kind = 10
        // On API 25 (N_MR1) and later the holder class wraps the three values; older releases use
        // CompatBridge with the extra argument 5.
        this.target = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            InputContentHolder(type, description, clip)
        } else {
            CompatBridge(type, description, clip, 5)
        }
    }

    constructor(clip: ClipData?, flags: Int) {
        this.kind = 5
        // build, setExtras, setFlags and setLinkUri all cast target to this platform
        // ContentInfo.Builder, so they work only on an instance holding one.
        this.target = PlatformContentInfo.newBuilder(clip, flags)
    }

    constructor(activity: Activity) {
        // startForResult and getActivity rely on this Activity target.
        this.kind = 21
        this.target = activity
    }

    companion object {
        @JvmField
        @Volatile
        var instance: DelegatingHandler? = null

        @JvmStatic
        fun forConsentCode(code: String?): DelegatingHandler {
            // Only a one-character code is decoded by ConsentCodes.fromCode. A null or empty code,
            // or a longer one such as "ab", gives UNINITIALIZED. The state becomes the target of a
            // kind-23 instance.
            val state = if (!TextUtils.isEmpty(code) && code!!.length <= 1) {
                ConsentCodes.fromCode(code[0])
            } else {
                ConsentState.UNINITIALIZED
            }
            return DelegatingHandler(23, state)
        }

        @JvmStatic
        fun getInstance(): DelegatingHandler? {
            // Double-checked locking: the outer check skips the class lock once an instance
            // exists. The inner check stops two racing threads from each creating one, and
            // @Volatile makes the stored instance visible to other threads.
            if (instance == null) {
                synchronized(DelegatingHandler::class.java) {
                    if (instance == null) {
                        instance = DelegatingHandler(0)
                    }
                }
            }
            return instance
        }
    }

    /**
     * The DeadObjectException is declared for Java callers, because Kotlin has no checked
     * exceptions.
     */
    @Throws(DeadObjectException::class)
    fun getRemoteService(): RemoteService = (target as RemoteClient).getService()

    @Synchronized
    fun getOrCreateCached(key: Class<*>): Observable? {
        @Suppress("UNCHECKED_CAST")
        var result = (target as SparseArray<Observable>).get(key.name.hashCode())
        if (result == null) {
            try {
                // Needs an accessible no-argument constructor. If instantiation or access fails,
                // the method returns null and caches nothing, so the next call tries again.
                result = key.newInstance() as Observable?
                if (result != null) {
                    @Suppress("UNCHECKED_CAST")
                    (target as SparseArray<Observable>).put(key.name.hashCode(), result)
                }
            } catch (e: InstantiationException) {
                result = null
            } catch (e: IllegalAccessException) {
                result = null
            }
        }
        return result
    }

    /**
     * Runs the fragment manager's pending actions on the activity right away, without waiting for
     * them to be scheduled.
     */
    fun flush() {
        (target as FragmentActivity).fragments.execPendingActions()
    }

    fun checkSessionTimeout() {
        val component = target as SessionComponent
        component.ensureWorkerThread()
        val state = component.getState()
        // The pending flag is set before the foreground test, so an expired session that is not
        // started here is still started by the next onSessionResume.
        if (state.isSessionExpired(System.currentTimeMillis())) {
            component.getState().startSessionPending.set(true)
            val runningAppProcessInfo = ActivityManager.RunningAppProcessInfo()
            // getMyMemoryState fills in this process's importance. Only IMPORTANCE_FOREGROUND
            // starts the session at once; any other importance leaves the flag waiting.
            ActivityManager.getMyMemoryState(runningAppProcessInfo)
            if (runningAppProcessInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                component.getLogger().debug.log("Detected application was in foreground")
                startSession(System.currentTimeMillis())
            }
        }
    }

    fun onSessionResume(time: Long) {
        val component = target as SessionComponent
        component.ensureWorkerThread()
        component.ensureReady()
        // The expiry check runs before sessionActivityTime is overwritten with time.
        if (component.getState().isSessionExpired(time)) {
            component.getState().startSessionPending.set(true)
            // An expired session also refreshes the identity store before the new session starts.
            component.service.getIdentityStore().refresh()
        }
        component.getState().sessionActivityTime.set(time)
        // The flag may already be set by checkSessionTimeout, so a session can start here even
        // when the check above found no expiry.
        if (component.getState().startSessionPending.get()) {
            startSession(time)
        }
    }

    fun startSession(time: Long) {
        val component = target as SessionComponent
        component.ensureWorkerThread()
        val service = component.service
        // When the service is disabled nothing changes, not even the pending flag, so a later call
        // can still start the session.
        if (service.isEnabled()) {
            component.getState().sessionActivityTime.set(time)
            val elapsedRealtime = SystemClock.elapsedRealtime()
            component.getLogger().debug.logValue(elapsedRealtime, "Session started, time")
            // The session id is the start time in whole seconds: 5000123 ms gives 5000.
            val sessionId = time / 1000L
            component.getRecorder().setUserProperty(time, sessionId, "auto", "_sid")
            component.getState().sessionId.set(sessionId)
            // The flag is cleared only after the new id is stored.
            component.getState().startSessionPending.set(false)
            val bundle = Bundle()
            bundle.putLong("_sid", sessionId)
            component.getRecorder().logEvent(time, bundle, "auto", "_s")
            val referrer = component.getState().firstReferrer.get()
            // The "_ssr" event is logged only when a first referrer is stored; a null or empty one
            // ends the start after the "_s" event.
            if (TextUtils.isEmpty(referrer)) {
                return
            }
            val bundle2 = Bundle()
            bundle2.putString("_ffr", referrer)
            component.getRecorder().logEvent(time, bundle2, "auto", "_ssr")
        }
    }

    override fun onActivityResult(result: Any?) {
        // Kind 3 treats the result as a billing ActivityResult and finishes the proxy activity.
        // Every other kind treats it as a permission map, with names as keys and Boolean grants as
        // values, and delivers it to a fragment.
        when (kind) {
            3 -> {
                val result = result as ActivityResult
                val activity = target as ProxyBillingActivityV2
                activity.javaClass
                val intentData = result.data
                val intData = p_2.a(intentData, "ProxyBillingActivityV2").b
                val receiver = activity.x
                // The receiver is optional. Without one the response is not forwarded, but the
                // activity still finishes below.
                if (receiver != null) {
                    receiver.send(intData, intentData?.extras)
                }
                val resultCode = result.resultCode
                // Logs unless the result code is -1 (Activity.RESULT_OK) and the response value is
                // 0; either differing triggers the message.
                if (resultCode != -1 || intData != 0) {
                    p_2.c("ProxyBillingActivityV2", "External offer dialog finished with resultCode: $resultCode and billing's responseCode: $intData")
                }
                activity.finish()
            }
            else -> {
                val permissions: Map<*, *> = result as Map<*, *>
                @Suppress("UNCHECKED_CAST")
                val requestedPermissionsArray: Array<String> =
                    (permissions.keys as Set<String>).toTypedArray()
                // Keys and values come from the same map in its iteration order, so entry i of the
                // names array lines up with entry i of the results.
                val grantResultsArray = ArrayList<Any?>(permissions.values)
                val resultArray = IntArray(grantResultsArray.size)
                for (i in grantResultsArray.indices) {
                    // Each Boolean becomes PERMISSION_GRANTED (0) or PERMISSION_DENIED (-1), the
                    // form onRequestPermissionsResult expects.
                    resultArray[i] = if (grantResultsArray[i] as Boolean) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
                }
                val fragmentManager = target as FragmentManager
                // Requests are matched first-in first-out: the oldest launched entry is removed
                // and receives this result. An empty queue only logs a warning.
                val requesting = fragmentManager.launchedFragments.pollFirst()
                if (requesting == null) {
                    Log.w("FragmentManager", "No permissions were requested for $this")
                } else {
                    val who = requesting.who
                    // The fragment is found by its who string at delivery time, so one that is
                    // gone since the request only produces a warning.
                    val fragment = fragmentManager.fragmentStore.findFragmentByWho(who)
                    if (fragment == null) {
                        Log.w("FragmentManager", "Permission request result delivered for unknown Fragment $who")
                    } else {
                        fragment.onRequestPermissionsResult(requesting.requestCode, requestedPermissionsArray, resultArray)
                    }
                }
            }
        }
    }

    override fun startForResult(requestCode: Int, intent: Intent) {
        (target as Activity).startActivityForResult(intent, requestCode)
    }

    override fun build(): Payload = Payload(PlatformPayload((target as ContentInfo.Builder).build()))

    /**
     * Under the client's lock, records success and lets checkCompletion decide whether the
     * composite is done. onClientConnectionFailed follows the same pattern with the failure
     * result.
     */
    override fun onClientConnected(connectionHint: Bundle?) {
        val client = target as CompositeClient
        client.lock.lock()
        try {
            client.connectionResult = ConnectionResult.RESULT_SUCCESS
            CompositeClient.checkCompletion(client)
        } finally {
            client.lock.unlock()
        }
    }

    override fun onEvent(name: String?, operation: String?, params: Bundle?) {
        // Only unnamed events are accepted. A non-empty name throws; a null or empty name logs the
        // params as an "_err" event with origin "auto" and the current time.
        if (!TextUtils.isEmpty(name)) {
            throw IllegalStateException("Unexpected call on client side")
        } else {
            (target as EventLogger).logInternalEvent("auto", "_err", params, true, true, System.currentTimeMillis())
        }
    }

    override fun setExtras(extras: Bundle?) {
        PlatformContentInfo.setExtras(target as ContentInfo.Builder, extras)
    }

    override fun onConnectionFailed(key: ConnectionResult?, value: Api?, connected: Boolean) {
    }

    override fun onChanged(value: Any?) {
        // A null owner is ignored. Otherwise the fragment's view must have no parent, because it
        // becomes the dialog's content view.
        if ((value as LifecycleOwner?) != null) {
            val dialogFragment = target as androidx.fragment.app.DialogFragment
            if (dialogFragment.showsDialog) {
                val requireView = dialogFragment.requireView()
                if (requireView.parent != null) {
                    throw IllegalStateException("DialogFragment can not be attached to a container view")
                }
                // When no dialog exists yet, the view is left unattached.
                if (dialogFragment.dialog != null) {
                    if (FragmentManager.isLoggingEnabled(Log.DEBUG)) {
                        Log.d("FragmentManager", "DialogFragment $this setting the content view on ${dialogFragment.dialog}")
                    }
                    dialogFragment.dialog!!.setContentView(requireView)
                }
            }
        }
    }

    override fun onConnected(connectionHint: Bundle?) {
    }

    override fun onCancel() {
        // Kind 2 runs a script through LoginBridge; every other kind cancels the special-effects
        // Operation held in target.
        when (kind) {
            2 -> {
                Log.i("FacebookSdk", "loginCallback, onCancel")
                val bridge = target as LoginBridge
                // Mode 1 selects the login-cancel script; any other mode selects the share-cancel
                // script.
                if (bridge.mode == 1) {
                    LoginBridge.callScript("cc.onFacebookLoginCancel()")
                } else {
                    LoginBridge.callScript("cc.onFacebookShareCancel()")
                }
            }
            else -> (target as androidx.fragment.app.SpecialEffectsController.Operation).cancel()
        }
    }

    override fun onResponse(url: String?, status: Int, error: IOException?, body: ByteArray?, headers: MutableMap<String, MutableList<String>>?) {
        (target as NetworkClient).handleResponse(url, status, error, body, headers)
    }

    override fun onConnectionSuspended(cause: Int) {
    }

    override fun onClientConnectionFailed(result: ConnectionResult) {
        val client = target as CompositeClient
        client.lock.lock()
        try {
            client.connectionResult = result
            CompositeClient.checkCompletion(client)
        } finally {
            client.lock.unlock()
        }
    }

    override fun connect() {
        val stateMachine = target as ClientStateMachine
        stateMachine.lock.lock()
        try {
            // Swaps in a new ConnectingState built from the machine's own fields, starts it, then
            // wakes every thread waiting on condition. All of this runs under the lock, so waiters
            // see the new state once they get the lock back.
            stateMachine.state = ConnectingState(
                stateMachine,
                stateMachine.settings,
                stateMachine.options,
                stateMachine.context,
                stateMachine.availability,
                stateMachine.lock,
                stateMachine.factory
            )
            stateMachine.state.begin()
            stateMachine.condition.signalAll()
        } finally {
            stateMachine.lock.unlock()
        }
    }

    override fun begin() {
        val stateMachine = target as ClientStateMachine
        // Disconnects every client in the map, then resets the scopes to an empty set.
        for (apiClient in stateMachine.clients.values) {
            apiClient.disconnect()
        }
        stateMachine.client.scopes = Collections.emptySet()
    }

    override fun onClientConnectionSuspended(cause: Int) {
        val client = target as CompositeClient
        client.lock.lock()
        try {
            // Suspension alternates. The first call marks the client suspended and notifies its
            // callbacks. A call while already suspended clears the flag and goes through
            // dispatchSuspended instead.
            if (client.suspended) {
                client.suspended = false
                CompositeClient.dispatchSuspended(client, cause)
            } else {
                client.suspended = true
                client.callbacks.onConnectionSuspended(cause)
            }
        } finally {
            client.lock.unlock()
        }
    }

    override fun setFlags(flags: Int) {
        PlatformContentInfo.setFlags(target as ContentInfo.Builder, flags)
    }

    override fun setLinkUri(linkUri: Uri?) {
        PlatformContentInfo.setLinkUri(target as ContentInfo.Builder, linkUri)
    }

    override fun onMenuModeChange(menu: MenuModel?) {
    }

    override fun onMenuItemSelected(menu: MenuModel?, item: MenuItem?): Boolean {
        val listener: OnMenuItemClickListener? = (target as ActionMenuView).onMenuItemClickListener
        if (listener != null) {
            ((listener as DelegatingHandler).target as Toolbar).javaClass
        }
        return false
    }

    override fun construct(): Any {
        val type = target as Type
        // Builds an empty EnumSet from a type such as EnumSet<Color>. A raw EnumSet, or a first
        // type argument that is a wildcard or type variable rather than a Class, throws
        // JsonIoFailure.
        if (type !is ParameterizedType) {
            throw JsonIoFailure("Invalid EnumSet type: $type")
        }
        val elementType = type.actualTypeArguments[0]
        if (elementType !is Class<*>) {
            throw JsonIoFailure("Invalid EnumSet type: $type")
        }
        @Suppress("UNCHECKED_CAST")
        return EnumSet.noneOf(elementType as Class<Nothing>)
    }

    override fun execute(call: ApiCall?): ApiCall {
        // Every call submitted in this state is rejected rather than queued.
        throw IllegalStateException("GoogleApiClient is not connected yet.")
    }

    override fun disconnect(): Boolean = true

    override fun getActivity(): Activity = target as Activity

    override fun onInstallReferrerSetupFinished(result: Int) {
        // Skipped entirely when ExceptionGuard blocks this object. Any throwable raised inside is
        // reported to ExceptionGuard rather than rethrown.
        if (!ExceptionGuard.isBlocked(this)) {
            val referrerClient = target as InstallReferrerClient
            try {
                // When the feature is not supported, the referrer is marked updated without storing
                // one. Other failure codes leave the preference untouched.
                if (result != InstallReferrerClient.InstallReferrerResponse.OK) {
                    if (result == InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED) {
                        SdkConfig.getApplicationContext().getSharedPreferences("com.facebook.sdk.appEventPreferences", Context.MODE_PRIVATE).also {
                            val referrerEditor = it.edit()
                            referrerEditor.putBoolean("is_referrer_updated", true)
                            referrerEditor.apply()
                        }
                    }
                } else {
                    // A RemoteException returns at once: the updated flag is not set and the
                    // connection is not ended.
                    val referrerResponse: ReferrerDetails = try {
                        referrerClient.getInstallReferrer()
                    } catch (e: RemoteException) {
                        return
                    }
                    val referrerUrl: String? = referrerResponse.getInstallReferrer()
                    // Only a referrer starting with one of the two listed prefixes, matched
                    // case-sensitively, is stored; a null referrer stores nothing.
                    if (referrerUrl != null && (referrerUrl.startsWith("fb", false) || referrerUrl.startsWith("facebook", false))) {
                        SdkConfig.getApplicationContext().getSharedPreferences("com.facebook.sdk.appEventPreferences", Context.MODE_PRIVATE).also {
                            val editor = it.edit()
                            editor.putString("install_referrer", referrerUrl)
                            editor.apply()
                        }
                    }
                    // Every OK result marks the referrer as updated, whether or not a value was
                    // stored above.
                    SdkConfig.getApplicationContext().getSharedPreferences("com.facebook.sdk.appEventPreferences", Context.MODE_PRIVATE).also {
                        val editor = it.edit()
                        editor.putBoolean("is_referrer_updated", true)
                        editor.apply()
                    }
                }
                // The connection is ended for every result code except the RemoteException path. A
                // failure here just returns, so it never reaches the outer report.
                try {
                    referrerClient.endConnection()
                } catch (e: Exception) {
                    return
                }
            } catch (th: Throwable) {
                ExceptionGuard.report(th, this)
            }
        }
    }

    override fun onInstallReferrerServiceDisconnected() {
    }
}
