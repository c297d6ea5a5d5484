/*
 * Holds a notification schedule of a day set and an optional time window, with snake_case keys;
 * the Joda times need a contextual serializer registered at runtime.
 */
package com.belbero.notification.settings.model.schedule

import selection.SelectionMode2
import kotlinx.serialization.Contextual
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import org.joda.time.LocalTime

@Serializable
data class Schedule(
    val days: DaysOption = DaysOption.DAILY,
    @SerialName("time_start")
    @Contextual val timeStart: LocalTime? = null,
    @SerialName("time_end")
    @Contextual val timeEnd: LocalTime? = null,
) {
    // A time window is only in effect when both ends are set
    val mode: SelectionMode2
        get() = if (timeStart != null && timeEnd != null) {
            SelectionMode2.SELECTED
        } else {
            // With only start 09:00 set, mode is still ALL.
            SelectionMode2.ALL
        }
}
