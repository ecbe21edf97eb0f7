/*
 * Builds platform ContentInfo objects through static helpers and defines a builder interface whose
 * build() returns a Payload. newBuilder requires a non-null clip, and each setter passes its value
 * straight to the platform builder.
 */
package contentinfo

import android.content.ClipData
import android.net.Uri
import android.os.Bundle
import android.view.ContentInfo
import contentwrap.PlatformPayload

class Payload(@JvmField val payload: PlatformPayload)

interface PayloadBuilder {
    fun build(): Payload

    fun setExtras(extras: Bundle?)

    fun setFlags(flags: Int)

    fun setLinkUri(linkUri: Uri?)
}

object PlatformContentInfo {
    @JvmStatic
    fun newBuilder(clip: ClipData?, source: Int): ContentInfo.Builder = ContentInfo.Builder(clip!!, source)

    @JvmStatic
    fun setExtras(builder: ContentInfo.Builder, extras: Bundle?) {
        builder.setExtras(extras)
    }

    @JvmStatic
    fun setFlags(builder: ContentInfo.Builder, flags: Int) {
        builder.setFlags(flags)
    }

    @JvmStatic
    fun setLinkUri(builder: ContentInfo.Builder, linkUri: Uri?) {
        builder.setLinkUri(linkUri)
    }
}
