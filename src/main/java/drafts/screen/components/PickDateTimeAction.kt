/*
 * Opens a date-time picker seeded with an optional initial value and passes the picked DateTime,
 * or null when none is picked, to sendAction. flow() exposes a CompletableDeferred of the same
 * type. With a null context, launch returns without opening anything or sending a result.
 */
package drafts.screen.components

import actions2.ActionSource
import actions2.sendAction
import android.content.Context
import datetimepicker.createDateTimePicker
import kotlinx.coroutines.CompletableDeferred
import org.joda.time.DateTime

class PickDateTimeAction(
    private val initialDateTime: DateTime? = null,
) : ActionSource<DateTime?> {

    private val flow: CompletableDeferred<DateTime?> = CompletableDeferred()

    override fun flow(): CompletableDeferred<DateTime?> = flow

    suspend fun launch(context: Context?) {

        val initialTime = initialDateTime

        if (context == null) return

        val pickerHolder = createDateTimePicker(context, initialTime)

        pickerHolder.open()

        try {
            val result = pickerHolder.awaitDateTime()

            if (result != null) {
                // The picker is hidden only after a non-null pick.
                pickerHolder.hide()
                sendAction(result)
            } else {
                sendAction(null)
            }
        } finally {
            // Runs even if awaiting throws or is cancelled, so the picker is always closed.
            pickerHolder.close()
        }
    }
}
