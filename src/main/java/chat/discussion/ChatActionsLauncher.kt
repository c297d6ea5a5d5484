/*
 * Opens the chat actions menu with the Context taken from the toolbar's view; the overflow item
 * invokes it on mainScope.
 */
package chat.discussion

import bindings.ViewBinder
import com.google.android.material.appbar.MaterialToolbar

internal class ChatActionsLauncher(
    private val screen: DiscussionDetailsScreen,
    private val toolbar: ViewBinder<MaterialToolbar>,
) {

    suspend operator fun invoke() {
        val context = toolbar.view.context
        screen.showChatActions(context)
    }
}
