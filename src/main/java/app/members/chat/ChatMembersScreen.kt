/*
 * Shows the members of one chat by giving the shared members screen a ChatMembersDataSource, with
 * a title from the loaded chat and a subtitle from the member total. The chat id is kept in the
 * arguments bundle so the screen can be rebuilt from it.
 */
package app.members.chat

import android.os.Bundle
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.core.os.bundleOf
import app.compose.utils.collectAsNullableState
import app.members.ui.MembersScreen
import app.members.ui.R
import com.bluelinelabs.conductor.Controller

class ChatMembersScreen(
    val chatId: Long,
) : MembersScreen(
    bundleOf("chatId" to chatId)
) {
    /**
     * Used when the controller is recreated from its arguments; the id is read back under the same
     * "chatId" key.
     */
    constructor(bundle: Bundle) : this(bundle.getLong("chatId"))

    /**
     * Created once per screen and destroyed with it, so its scope and socket listeners stop with
     * the controller.
     */
    override val viewModel by lazy {
        ChatMembersDataSource(chatId).also {
            addLifecycleListener(object : Controller.LifecycleListener() {
                override fun postDestroy(controller: Controller) {
                    it.destroy()
                }
            })
        }
    }

    @Composable
    override fun title(): String? {
        return viewModel.members
            .collectAsNullableState()
            .value
            ?.let {
                // Null until the chat has loaded; thread chats get a fixed title, while channels
                // and other chats include the trimmed chat name.
                if (it.isThreadChat) {
                    stringResource(R.string.thread_members)
                } else {
                    if (it.isChannel) {
                        stringResource(R.string.channel_members, it.name.trim())
                    } else {
                        stringResource(R.string.chat_members, it.name.trim())
                    }
                }
            }
    }

    /**
     * Null until a total is known, and also when it is zero or less, so no zero count is shown;
     * the count is both the plural selector and the format argument.
     */
    @Composable
    override fun subtitle(): String? {
        return viewModel.totalCount
            .collectAsNullableState()
            .value
            ?.takeIf { it > 0 }
            ?.let {
                pluralStringResource(R.plurals.members_count, it, it)
            }
    }
}
