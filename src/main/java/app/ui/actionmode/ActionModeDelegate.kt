package app.ui.actionmode

import android.view.ActionMode
import android.view.Menu
import android.view.MenuItem
import androidx.compose.ui.geometry.Rect

/**
 * What [ActionModeCallbackAdapter] forwards Android's floating action mode callbacks to.
 */
interface ActionModeDelegate {

    fun onCreateActionMode(actionMode: ActionMode?, menu: Menu?): Boolean

    fun onPrepareActionMode(actionMode: ActionMode?, menu: Menu?): Boolean

    fun onActionItemClicked(mode: ActionMode?, item: MenuItem?): Boolean

    fun onDestroyActionMode()

    /** The content's bounds, in the view's coordinates. */
    fun getContentRect(): Rect
}
