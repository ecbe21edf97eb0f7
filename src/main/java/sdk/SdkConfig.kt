/*
 * Keeps only the application context of the context it is given. Reading it before initialize()
 * throws IllegalStateException.
 */
package sdk

import android.content.Context

object SdkConfig {
    private var applicationContext: Context? = null

    @JvmStatic
    fun initialize(context: Context) {
        applicationContext = context.applicationContext
    }

    @JvmStatic
    fun getApplicationContext(): Context = applicationContext ?: throw IllegalStateException("SdkConfig is not initialized")
}
