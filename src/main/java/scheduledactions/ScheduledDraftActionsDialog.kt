package scheduledactions

import android.content.Context
import app.R
import ui.bottomsheet.BottomSheetActions

/**
 * The actions of a scheduled message in the composer's banner: send it now, pick another time, or
 * delete it. Each row runs its block and closes the sheet.
 */
class ScheduledDraftActionsDialog(context: Context) : BottomSheetActions(context) {

    fun onSendNow(block: () -> Unit) = addSimpleAction(R.drawable.ic_reply, R.string.scheduled_send_now, block)

    fun onReschedule(block: () -> Unit) = addSimpleAction(R.drawable.ic_edit, R.string.scheduled_reschedule, block)

    fun onDelete(block: () -> Unit) = addSimpleAction(R.drawable.ic_delete, R.string.scheduled_delete, block)
}
