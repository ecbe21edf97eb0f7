// Stand-in for appcompat's ActionMenuView and Toolbar, under the names that an obfuscated build
// gives the members read here: appcompat keeps the menu-item listener private.
package androidx.appcompat.widget

// The toolbar's menu-item listener role.
interface m_2

class ActionMenuView {
    @JvmField
    var K: m_2? = null
}

open class Toolbar
