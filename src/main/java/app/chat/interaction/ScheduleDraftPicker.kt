/*
 * Opens a date-time picker, waits for a choice, schedules the message with it, then closes the
 * picker.
 */
package app.chat.interaction

import co.quateto.messenger.ChatScreen
import app.message.task.MessageKey
import app.message.task.ReplyDraft
import app.navigation.viewContext
import com.belbero.draft.Draft
import datetimepicker.createDateTimePicker
import loaders.chat.LoadTask

internal suspend fun scheduleDraftPicker(chatScreen: ChatScreen, messageKey: MessageKey?) {
    val context = chatScreen.viewContext

    // The prefill stays null unless the key is a ReplyDraft that is also a LoadTask holding a
    // loaded Draft.
    val draftDateTime = (messageKey as? ReplyDraft)
        ?.let { it as? LoadTask<Draft> }
        ?.currentValue?.nextSendAt

    if (context != null) {
        val scheduler = createDateTimePicker(context, draftDateTime)

        scheduler.open()

        val schedule = scheduler.awaitDateTime()

        if (schedule != null) {
            scheduler.hide()

            val viewModel = chatScreen.viewModel

            // join keeps the picker open until scheduling finishes.
            viewModel.scheduleMessage(schedule).join()
        }

        scheduler.close()
    }
}
