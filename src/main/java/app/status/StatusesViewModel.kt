/*
 * Backs a screen for setting or clearing the current user's status. On creation it copies a valid
 * saved status into the editable title, emoji, duration and expiry flows, loads company presets
 * and user templates, and then sets loaded. setStatus and clearStatus call the repository and
 * report results through events, while a title error from the server goes to titleError instead.
 * Templates fill the form through applyTemplate, and deleting a user template also removes it from
 * the merged templates list.
 */
package app.status

import app.R
import app.di5.UserRepository
import app.di5.UserStatusRepository
import com.belbero.model.user.status.UserStatus
import com.belbero.model.user.status.UserStatusDuration
import com.belbero.model.user.status.UserStatusTemplate
import datapoint.Result
import flowutil.firstNotNull
import coroutines.launchIn
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.joda.time.DateTime
import org.koin.core.component.inject
import app.navigation.BaseViewModel
import actions2.SnackbarAction
import actions2.ToastAction
import actions2.EmptyAction
import actions2.UiAction

internal class StatusesViewModel : BaseViewModel() {

    private val api by inject<UserStatusRepository>()
    private val userRepository by inject<UserRepository>()

    /**
     * Holds the saved status only when it was valid at load. Its id makes setStatus update that
     * status rather than create one.
     */
    val status = MutableStateFlow<UserStatus?>(null)
    val title = MutableStateFlow<String>("")
    val titleError = MutableStateFlow<String?>(null)
    val emoji = MutableStateFlow<String?>(null)
    val duration = MutableStateFlow(UserStatusDuration.NO_EXPIRATION)
    val expiresAt = MutableStateFlow<DateTime?>(null)
    val presets = MutableStateFlow<List<UserStatusTemplate>>(emptyList())
    val userTemplates = MutableStateFlow<List<UserStatusTemplate>>(emptyList())

    // User templates are flagged with true, presets with false
    val templates = combine(presets, userTemplates) { presets, userTemplates ->
        userTemplates.map { it to true } + presets.map { it to false }
    }
    /**
     * Becomes true once both template fetches finish, even if they failed.
     */
    val loaded = MutableStateFlow(false)
    /**
     * For example, title "Away" with a null emoji gives false, and a whitespace-only title gives
     * false.
     */
    val isNotEmpty = combine(title, emoji) { title, emoji ->
        title.isNotBlank() && !emoji.isNullOrBlank()
    }

    /**
     * With default settings there is no replay, so an event emitted while nothing collects is
     * lost.
     */
    val events = MutableSharedFlow<UiAction>()

    init {
        scope.launch {
            userRepository.getCurrentUser().status?.let {
                // An invalid status is ignored, so the form keeps its empty defaults.
                if (it.isValid) {
                    status.value = it
                    title.value = it.title
                    emoji.value = it.emoji
                    // Any existing expiry is treated as a custom date. Without one, the duration
                    // is NO_EXPIRATION.
                    duration.value = if (it.expiresAt == null) {
                        UserStatusDuration.NO_EXPIRATION
                    } else {
                        UserStatusDuration.CUSTOM
                    }
                    expiresAt.value = it.expiresAt
                }
            }

            // A failed fetch leaves an empty list rather than reporting an error.
            presets.value = api.companyStatusTemplates().dataOrNull() ?: emptyList()
            userTemplates.value = api.userStatusTemplates().dataOrNull() ?: emptyList()

            loaded.value = true
        }

        // Suggest a random emoji once a title is typed without one
        title
            .filter { it.isNotBlank() }
            .launchIn(scope) {
                // Only a null or empty emoji is replaced, so an emoji the user chose is never
                // overwritten.
                if (emoji.value.isNullOrEmpty()) {
                    emoji.value = emojis.random()
                }
            }
    }

    fun setStatus() = scope.launch {
        // A null id here means no valid status was loaded.
        val id = status.value?.id
        val title = title.firstNotNull()
        val emoji = emoji.firstNotNull()
        val duration = duration.firstNotNull()
        val expiresAt = expiresAt.value

        // The id of the user template with the same title and emoji, or null if none matches. It
        // is passed on when the template is saved.
        val exId = userTemplates.firstNotNull().find { it.title == title && it.emoji == emoji }?.id
        // When a company preset already has this title and emoji, no template is saved.
        val existing = presets.firstNotNull().any { it.title == title && it.emoji == emoji }

        when (
            val result = api
                .setStatus(
                    title = title,
                    emoji = emoji,
                    duration = duration,
                    customExpireDateTime = expiresAt,
                    id = id,
                )
        ) {
            is Result.Success -> {
                // The save runs as NonCancellable so that cancelling the scope after success does
                // not stop it. Its result is not checked.
                if (!existing) {
                    launch(NonCancellable) {
                        api.saveStatusTemplate(title, emoji, duration, exId)
                    }
                }
                events.emit(ToastAction(R.string.status_set))
                // Success always emits the toast first and EmptyAction second.
                events.emit(EmptyAction)
            }
            is Result.Error -> {
                // Each title error replaces titleError. Every other error emits its own toast, so
                // two such errors produce two toasts.
                result.apiErrors.forEach { error ->
                    if (error.code == "user_status.title") {
                        titleError.value = error.message
                    } else {
                        events.emit(ToastAction(R.string.status_set_error))
                    }
                }
                // An error with no api errors still produces exactly one toast.
                if (result.apiErrors.errors.isEmpty()) {
                    events.emit(ToastAction(R.string.status_set_error))
                }
            }
            else -> {}
        }
    }

    fun clearStatus() = scope.launch {
        val id = status.firstNotNull().id

        when (
            val result = api
                .clearStatus(id)
        ) {
            is Result.Success -> {
                events.emit(ToastAction(R.string.status_cleared))
                events.emit(EmptyAction)
            }
            is Result.Error -> {
                result.apiErrors.forEach { error ->
                    if (error.code == "user_status.title") {
                        titleError.value = error.message
                    } else {
                        // Clear failures use a snackbar, whereas set failures use a toast.
                        events.emit(SnackbarAction(R.string.status_clear_error))
                    }
                }
                if (result.apiErrors.errors.isEmpty()) {
                    events.emit(SnackbarAction(R.string.status_clear_error))
                }
            }
            else -> {}
        }
    }

    /**
     * Leaves expiresAt unchanged, so a previous custom date stays in place.
     */
    fun applyTemplate(template: UserStatusTemplate) {
        title.value = template.title
        emoji.value = template.emoji
        duration.value = template.duration
    }

    fun deleteTemplate(id: Long) = scope.launch {
        when (val result = api.deleteStatusTemplate(id)) {
            is Result.Success -> {
                // The local list changes only after the server confirms the delete. The combined
                // templates flow then drops the entry.
                userTemplates.update { templates -> templates.filter { it.id != id } }
            }
            is Result.Error -> {
                // Shows the error's own message, not a fixed string resource.
                events.emit(ToastAction(message = result.message))
            }
            else -> {}
        }
    }

    companion object {
        /**
         * A fixed pool from which the init block picks at random.
         */
        private val emojis = arrayOf(
            "\uD83D\uDE00", "\uD83D\uDE42", "\uD83D\uDE0E", "\uD83D\uDE1E", "\uD83D\uDE10", "\uD83D\uDE2C", "\uD83E\uDDD1",
            "\u200D\uD83D\uDCBB", "\u2602\uFE0F", "\uD83E\uDD7D", "\uD83D\uDCBC", "\uD83D\uDC36", "\uD83D\uDC31", "\uD83E\uDDA5", "\u2615\uFE0F",
            "\u26BD\uFE0F", "\uD83C\uDFB8", "\uD83C\uDFAE","\uD83C\uDFE0", "\uD83D\uDCF8", "\uD83D\uDECB", "\uD83C\uDF9E", "\u2708\uFE0F",
            "\uD83C\uDFD6", "\uD83C\uDFA8", "\uD83C\uDFA7", "\uD83C\uDF7B", "\uD83D\uDC25", "\uD83D\uDC40", "\uD83D\uDCA9",
            "\uD83D\uDE80", "\uD83D\uDC7B", "\uD83D\uDEA8", "\uD83D\uDD25", "\uD83E\uDD20", "\uD83E\uDD3F",
        )
    }

}
