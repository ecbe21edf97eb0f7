/*
 * Carries input-content URIs, a description and a kind number as plain fields.
 */
package compat

import android.content.ClipDescription
import android.net.Uri

class CompatBridge(
    @JvmField val contentUri: Uri?,
    @JvmField val description: ClipDescription?,
    @JvmField val linkUri: Uri?,
    @JvmField val kind: Int
)
