/*
 * Forwards each Android action mode callback to an ActionModeDelegate, passing mode and menu by
 * the delegate's parameter names and turning the delegate's content rectangle into the integer
 * Rect Android expects.
 */
package app.ui.actionmode

import android.graphics.Rect
import android.view.ActionMode
import android.view.Menu
import android.view.MenuItem
import android.view.View

/**
 * An adapter that bridges [ActionModeDelegate] to Android's [ActionMode.Callback2].
 */
class ActionModeCallbackAdapter(
    private val delegate: ActionModeDelegate
) : android.view.ActionMode.Callback2() {

    override fun onActionItemClicked(mode: ActionMode?, item: MenuItem?): Boolean {
        return delegate.onActionItemClicked(mode = mode, item = item)
    }

    override fun onCreateActionMode(mode: ActionMode?, menu: Menu?): Boolean {
        return delegate.onCreateActionMode(actionMode = mode, menu = menu)
    }

    override fun onDestroyActionMode(mode: ActionMode?) {
        // The mode is not passed on, since the delegate's destroy hook takes no arguments.
        delegate.onDestroyActionMode()
    }

    override fun onGetContentRect(mode: ActionMode?, view: View?, outRect: Rect?) {
        val contentRect = delegate.getContentRect()
        // Each edge goes through toInt before filling outRect; when outRect is null, the delegate
        // is still queried but nothing is written.
        outRect?.set(contentRect.left.toInt(), contentRect.top.toInt(), contentRect.right.toInt(), contentRect.bottom.toInt())
    }

    override fun onPrepareActionMode(mode: ActionMode?, menu: Menu?): Boolean {
        return delegate.onPrepareActionMode(actionMode = mode, menu = menu)
    }

}
