package datetimepicker

import org.joda.time.DateTime

interface ScheduledDateTimePicker {
    fun close()
    fun open()
    fun hide()

    /**
     * Greys out the confirm button once a value was taken.
     */
    fun disableConfirm()

    /**
     * The result is nullable, so callers must handle the case of no DateTime.
     */
    suspend fun awaitDateTime(): DateTime?
}
