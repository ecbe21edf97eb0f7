/*
 * Holds the current mode and passes script text to ScriptRuntime.evaluate.
 */
package sociallogin

import engine.ScriptRuntime

class LoginBridge {
    // 1 is a login, any other mode a share.
    @JvmField
    var mode = 0

    companion object {
        @JvmStatic
        fun callScript(script: String) {
            ScriptRuntime.evaluate(script)
        }
    }
}
