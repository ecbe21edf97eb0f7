// Stand-in for androidx.lifecycle under an obfuscated build's names: the lifecycle owner and an
// observer of it.
package androidx.lifecycle

interface g_2

interface o_2 {
    fun u(it: Any?)
}
