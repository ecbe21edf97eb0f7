// Stand-in for the game engine's script runtime, a host program: it logs each script that it is
// handed and keeps it, in order.
package engine

import android.util.Log

object ScriptRuntime {
    @JvmField
    val scripts = ArrayList<String>()

    @JvmStatic
    fun evaluate(script: String) {
        Log.i("ScriptRuntime", script)
        scripts.add(script)
    }
}
