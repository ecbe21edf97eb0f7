// Stand-in for appcompat's ActionMenuView and Toolbar, with the menu-item listener that appcompat
// keeps out of reach made public.
package androidx.appcompat.widget

class ActionMenuView {
    interface OnMenuItemClickListener

    @JvmField
    var onMenuItemClickListener: OnMenuItemClickListener? = null
}

/**
 * Empty here, whereas appcompat's Toolbar is a ViewGroup.
 */
open class Toolbar
