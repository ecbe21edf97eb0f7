/*
 * Declares one cancellation callback that takes no arguments.
 */
package social

interface LoginCallback {
    fun onCancel()
}
