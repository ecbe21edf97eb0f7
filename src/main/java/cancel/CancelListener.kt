/*
 * Declares a single callback for cancellation.
 */
package cancel

interface CancelListener {
    fun onCancel()
}
