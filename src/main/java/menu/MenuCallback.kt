/*
 * Declares callbacks for menu-item selection and for a change of menu mode.
 */
package menu

import android.view.MenuItem

open class MenuModel

interface MenuCallback {
    fun onMenuItemSelected(menu: MenuModel?, item: MenuItem?): Boolean

    fun onMenuModeChange(menu: MenuModel?)
}
