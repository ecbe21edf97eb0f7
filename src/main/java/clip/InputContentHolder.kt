/*
 * Wraps the platform InputContentInfo. The content URI and description must be non-null, or
 * construction throws.
 */
package clip

import android.content.ClipDescription
import android.net.Uri
import android.view.inputmethod.InputContentInfo

class InputContentHolder(contentUri: Uri?, description: ClipDescription?, linkUri: Uri?) {
    @JvmField
    val info = InputContentInfo(contentUri!!, description!!, linkUri)
}
