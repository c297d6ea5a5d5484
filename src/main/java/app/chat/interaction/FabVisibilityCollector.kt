/*
 * Shows the bound floating action button when visible is true and hides it otherwise.
 */
package app.chat.interaction

import bindings.ViewBinder
import com.google.android.material.floatingactionbutton.FloatingActionButton

internal suspend fun emitVisible(binder: ViewBinder<FloatingActionButton>, visible: Boolean) {
    if (visible) {
        binder.view.show()
    } else {
        binder.view.hide()
    }
}
