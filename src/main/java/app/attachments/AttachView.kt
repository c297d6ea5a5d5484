/*
 * Host contract for AttachComponent: coroutine scope, UI action delivery, removal notices and Koin
 * lookup through KoinComponent.
 */
package app.attachments

import actions2.UiAction
import app.attachment.AttachTask
import kotlinx.coroutines.CoroutineScope
import org.koin.core.component.KoinComponent

interface AttachView : KoinComponent {

    val scope2: CoroutineScope

    fun sendUiAction(action: UiAction)

    fun dispatchAction(action: AttachmentAction)

    fun notifyAttachRemoved(attachTask: AttachTask)
}
