/*
 * Declares starting an intent for a result and exposing the hosting activity.
 */
package launcher

import android.app.Activity
import android.content.Intent

interface ActivityLauncher {
    fun startForResult(requestCode: Int, intent: Intent)

    fun getActivity(): Activity
}
