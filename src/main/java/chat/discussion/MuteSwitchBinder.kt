/*
 * Sets the mute switch from a chat: checked when the chat is not muted, unchecked when it is
 * muted.
 */
package chat.discussion

import bindings.ViewBinder
import com.google.android.material.switchmaterial.SwitchMaterial
import com.belbero.model.chat.Chat

internal class MuteSwitchBinder(private val switch: ViewBinder<SwitchMaterial>) {

    suspend operator fun invoke(chat: Chat) {
        switch.view.isChecked = !chat.muted
    }
}
