/*
 * Loads the current user's time zone and the stored zone list off the main thread, and publishes a
 * dialog state that starts as Loading and becomes Normal. Selecting and confirming both change
 * that state through compareAndSet retry loops, so an update that lands between the read and the
 * write is retried, not lost. Confirming locks the Normal state, sends one profile update, and
 * then closes the dialog with true on success or false on error. The dialog closes with null when
 * confirm runs before loading has finished, or when clearError is called.
 */
package app.timezone

import android.content.Context
import datapoint.Result
import app.dialog.state.DialogResult
import app.dialog.state.TimeZoneDialogState
import com.belbero.model.user.request.UserRequestBody
import com.belbero.model.user.timezone.TimeZone
import com.belbero.model.user.timezone.getStoredTimeZones
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.collections.immutable.persistentListOf
import org.koin.core.component.inject
import app.navigation.MviViewModel
import kotlinx.coroutines.flow.StateFlow
import app.phone.isIntUndefined
import app.user.defaults.ProfileRepository
import app.di5.UserRepository

class TimeZoneViewModel :  MviViewModel<TimeZoneDialogState, Unit, DialogResult>() {

    /**
     * Used only in init to read the current user.
     */
    private val userProvider: UserRepository by inject()

    /**
     * Sends the profile update when a selection is confirmed.
     */
    private val userRepository: ProfileRepository by inject()

    /**
     * Needed to read the stored time zone list.
     */
    private val context: Context by inject()

    /**
     * Written only inside this class; others see it read-only through state.
     */
    private val uiState = MutableStateFlow<TimeZoneDialogState>(TimeZoneDialogState.Loading)

    init {
        scope.launch(Dispatchers.Default) {
            val user = userProvider.getCurrentUser()
            // A user with no time zone gets "Europe/Moscow" as the selected id.
            val userTimeZone = user.timeZone ?: "Europe/Moscow"
            val userTimeZones = persistentListOf<TimeZone>()
                .addAll(context.getStoredTimeZones())

            // Falls back to the Moscow zone when the user's zone is not in the stored list.
            val timeZoneIndex = userTimeZones.indexOfFirst {
                it.id == userTimeZone
            }.let { index ->
                if (index.isIntUndefined()) userTimeZones.indexOfFirst { it.id == "Europe/Moscow" }
                else index
            }

            // selectedTimeZoneId keeps the user's own zone even when selectedIndex fell back to
            // the Moscow entry.
            uiState.value = TimeZoneDialogState.Normal(
                isLocked = false,
                selectedTimeZoneId = userTimeZone,
                selectedIndex = timeZoneIndex,
                availableTimeZones = userTimeZones,
            )
        }
    }

    val state: StateFlow<TimeZoneDialogState>
        get() = uiState

    /**
     * Closes the dialog with a null result, the same result as confirming before the zones are
     * loaded.
     */
    fun clearError() {
        dispatchUiAction(DialogResult.CloseDialog(null))
    }

    fun confirmSelection() {
        // Set again on each loop pass; compareAndSet compares by equality, so the loop retries if
        // the state changed after it was read.
        var lockedState: TimeZoneDialogState.Normal
        // Locks the state so that the request is sent only once.
        do {
            val selectedState = uiState.value
            if (selectedState !is TimeZoneDialogState.Normal) {
                // Confirming while still Loading closes the dialog without sending anything.
                dispatchUiAction(DialogResult.CloseDialog(null))
                return
            }
            // A second confirm while the first request is still pending returns silently.
            if (selectedState.isLocked) return
            lockedState = selectedState.copy(isLocked = true)
        } while (!uiState.compareAndSet(selectedState, lockedState))

        // Sends the id captured in lockedState, so later selectTimeZone calls do not change what
        // is sent.
        scope.launch(Dispatchers.IO) {
            val request = UserRequestBody(
                timeZone = lockedState.selectedTimeZoneId
            )

            val updateResult = userRepository.updateProfile(request)

            if (updateResult is Result.Success) {
                dispatchUiAction(DialogResult.CloseDialog(true))
            }
            if (updateResult is Result.Error) {
                dispatchUiAction(DialogResult.CloseDialog(false))
            }
        }
    }

    /**
     * Ignored while Loading; it changes only selectedTimeZoneId, and selectedIndex keeps its value
     * from init.
     */
    fun selectTimeZone(timeZone: TimeZone) {
        do {
            val selectedState = uiState.value
            if (selectedState !is TimeZoneDialogState.Normal) return
        } while (
            !uiState.compareAndSet(
                selectedState,
                selectedState.copy(
                    selectedTimeZoneId = timeZone.id,
                )
            )
        )
    }

}
