/*
 * Time zone dialog state: either still loading, or showing zones with the selection held both by
 * ID and by index.
 */
package app.dialog.state

import com.belbero.model.user.timezone.TimeZone

sealed interface TimeZoneDialogState {

    data object Loading : TimeZoneDialogState

    data class Normal(
        val isLocked: Boolean,
        val selectedTimeZoneId: String,
        val selectedIndex: Int,
        val availableTimeZones: List<TimeZone>,
    ) : TimeZoneDialogState
}
