// Stand-in for androidx.fragment under an obfuscated build's names: the fragment manager, its
// pending permission requests and fragment store, a dialog fragment, a fragment activity's
// controller and a cancellable operation.
package androidx.fragment.app

import android.app.Dialog
import android.util.Log
import android.view.View
import androidx.lifecycle.g_2

open class Fragment : g_2 {
    open fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
    }
}

// A pending permission request: who asked, and its request code.
class C_2(@JvmField val a: String, @JvmField val b: Int)

class FragmentStore {
    @JvmField
    val active = HashMap<String, Fragment>()

    fun findFragmentByWho(who: String): Fragment? = active[who]
}

class F_2 {
    @JvmField
    val w = java.util.ArrayDeque<C_2>()

    @JvmField
    val c = FragmentStore()

    companion object {
        @JvmStatic
        fun A(level: Int): Boolean = Log.isLoggable("FragmentManager", level)
    }
}

// A dialog fragment: k0 tells whether it shows a dialog, o0 is that dialog.
open class l_2 : Fragment() {
    @JvmField
    var k0 = false

    @JvmField
    var o0: Dialog? = null

    @JvmField
    var view: View? = null

    fun L(): View = view ?: throw IllegalStateException("Fragment $this did not return a View")
}

class FragmentController {
    @JvmField
    val pending = ArrayList<Runnable>()

    fun F() {
        while (pending.isNotEmpty()) {
            pending.removeAt(0).run()
        }
    }
}

// A fragment activity; d is its controller.
open class s_2 {
    @JvmField
    val d = FragmentController()
}

class S_2 {
    @JvmField
    var canceled = false

    fun a() {
        canceled = true
    }
}
