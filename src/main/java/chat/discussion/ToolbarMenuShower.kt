/*
 * Makes the overflow item visible; createBinding adds that item before it observes the chat values
 * that call this.
 */
package chat.discussion

import bindings.ViewBinder
import chat.R
import com.google.android.material.appbar.MaterialToolbar

internal class ToolbarMenuShower(private val toolbar: ViewBinder<MaterialToolbar>) {

    suspend operator fun invoke() {
        toolbar.view.menu.findItem(R.id.overflowOption).isVisible = true
    }
}
