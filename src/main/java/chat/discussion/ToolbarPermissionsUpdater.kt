/*
 * Shows the toolbar's edit item only when permissions.changeInfo is true, overriding the visible
 * state the item was added with.
 */
package chat.discussion

import bindings.ViewBinder
import chat.R
import com.google.android.material.appbar.MaterialToolbar
import com.belbero.model.chat.ChatPermissions

internal class ToolbarPermissionsUpdater(private val toolbar: ViewBinder<MaterialToolbar>) {

    suspend operator fun invoke(permissions: ChatPermissions) {
        toolbar.view.menu.findItem(R.id.editOption).isVisible = permissions.changeInfo
    }
}
