// Stand-in for androidx.fragment, with the members read here that the library keeps out of reach
// made public: the fragment manager, its pending permission requests and fragment store, a dialog
// fragment, a fragment activity's controller and a cancellable operation.
package androidx.fragment.app

import android.app.Dialog
import android.util.Log
import android.view.View
import androidx.lifecycle.LifecycleOwner

open class Fragment : LifecycleOwner {
    open fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
    }
}

class FragmentStore {
    @JvmField
    val active = HashMap<String, Fragment>()

    fun findFragmentByWho(who: String): Fragment? = active[who]
}

class FragmentManager {
    // A pending permission request: who asked, and its request code.
    class LaunchedFragmentInfo(@JvmField val who: String, @JvmField val requestCode: Int)

    @JvmField
    val launchedFragments = java.util.ArrayDeque<LaunchedFragmentInfo>()

    @JvmField
    val fragmentStore = FragmentStore()

    companion object {
        @JvmStatic
        fun isLoggingEnabled(level: Int): Boolean = Log.isLoggable("FragmentManager", level)
    }
}

open class DialogFragment : Fragment() {
    /**
     * Starts false, unlike DialogFragment, which shows its dialog by default.
     */
    @JvmField
    var showsDialog = false

    @JvmField
    var dialog: Dialog? = null

    @JvmField
    var view: View? = null

    fun requireView(): View = view ?: throw IllegalStateException("Fragment $this did not return a View")
}

class FragmentController {
    @JvmField
    val pending = ArrayList<Runnable>()

    fun execPendingActions() {
        while (pending.isNotEmpty()) {
            pending.removeAt(0).run()
        }
    }
}

open class FragmentActivity {
    @JvmField
    val fragments = FragmentController()
}

class SpecialEffectsController {
    class Operation {
        @JvmField
        var canceled = false

        /**
         * Only sets the flag, unlike the library, which also completes or cancels the operation's
         * effects.
         */
        fun cancel() {
            canceled = true
        }
    }
}
