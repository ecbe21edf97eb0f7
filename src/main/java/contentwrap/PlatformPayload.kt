/*
 * Holds one platform ContentInfo as a field for callers to read.
 */
package contentwrap

import android.view.ContentInfo

class PlatformPayload(@JvmField val info: ContentInfo)
