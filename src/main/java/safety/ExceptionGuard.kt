/*
 * Keeps a process-wide set of targets that have been reported, logging each one. Both methods
 * synchronize on the object, so a check never interleaves with an addition.
 */
package safety

import android.util.Log
import app.session.dispatch.DelegatingHandler

object ExceptionGuard {
    // Held weakly, so a blocked target can still be collected.
    @Suppress("UNCHECKED_CAST")
    private val blocked = DelegatingHandler(6).target as MutableSet<Any>

    @JvmStatic
    @Synchronized
    fun isBlocked(target: Any): Boolean = target in blocked

    @JvmStatic
    @Synchronized
    fun report(throwable: Throwable, target: Any) {
        Log.w("ExceptionGuard", "Blocking $target", throwable)
        blocked.add(target)
    }
}
