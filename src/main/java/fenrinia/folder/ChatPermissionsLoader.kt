/*
 * Load task whose result is the permissions of the chat with the given chatId.
 */
package fenrinia.folder

import com.belbero.model.chat.ChatPermissions
import loaders.chat.LoadTask

class ChatPermissionsLoader(
    val chatId: Long
) : LoadTask<ChatPermissions>()
