// Stand-in for androidx.lifecycle: the lifecycle owner and an observer of it.
package androidx.lifecycle

/**
 * Lacks androidx's getLifecycle().
 */
interface LifecycleOwner

interface Observer<T> {
    fun onChanged(value: T)
}
