package datetimepicker

import org.joda.time.DateTime

interface PickerCallbacks {
    fun dismiss()
    fun show2()
    fun hide()

    /**
     * The result is nullable, so callers must handle the case of no DateTime.
     */
    suspend fun awaitDateTime(): DateTime?
}
