/*
 * Shows the user status editor in Compose, feeding the view model's state flows into
 * StatusesContent and routing its callbacks back to this screen. The view model is created on
 * first access and is destroyed only after this controller's postDestroy. UI actions arriving on
 * the view model's events become toasts, a pop of this controller, or deeplink navigation.
 * Choosing an emoji or a duration runs in an immediateScope coroutine that opens a picker and then
 * writes the result straight into the view model's mutable flows, which ComposeContent is already
 * collecting.
 */
package app.status

import com.bluelinelabs.conductor.Controller
import android.content.Context
import android.view.View
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.platform.LocalContext
import app.emoji.picker.EmojiScreen
import app.emoji.picker.getEmojiResult
import app.R
import app.navigation.ComposableScreen
import app.results.ScreenResults
import app.navigation.pushOrReplace
import com.belbero.model.emoji.Emoji
import com.belbero.model.user.status.UserStatusDuration
import datetimepicker.pickDate
import kotlinx.coroutines.launch
import org.joda.time.LocalTime
import actions2.ToastAction
import actions2.EmptyAction
import actions2.DeeplinkAction
import actions2.UiAction

class StatusesScreen : ComposableScreen() {

    // Resolved from Koin's root scope and destroyed together with this screen.
    private val viewModel by lazy(LazyThreadSafetyMode.NONE) {
        val statusesViewModel = getKoin().scopeRegistry.rootScope.get<StatusesViewModel>()
        // The destroy hook is registered inside the initializer, so it exists only if viewModel
        // was accessed at least once.
        addLifecycleListener(object : Controller.LifecycleListener() {
            override fun postDestroy(controller: Controller) {
                statusesViewModel.destroy()
            }
        })
        statusesViewModel
    }

    override fun onViewCreated(view: View) {
        super.onViewCreated(view)

        // Routes every event from the view model's stream to handleAction once the view exists.
        handleActions(viewModel.events)
    }

    override fun handleAction(action: UiAction) {
        // Any other UiAction type matches no branch and is ignored.
        when (action) {
            is ToastAction -> action.show2(view = view)

            is EmptyAction -> router.popController(this)

            is DeeplinkAction -> {
                // The screen's own navigate handles the deeplink, so this screen stays on the back
                // stack beneath the target.
                navigate(action.deeplink)
            }
        }
    }

    @Composable
    override fun ComposeContent() {
        val context = LocalContext.current
        val status by viewModel.status.collectAsState()
        val emoji by viewModel.emoji.collectAsState()
        val title by viewModel.title.collectAsState()
        val expiresAt by viewModel.expiresAt.collectAsState()
        // Holds the selected duration despite its name and is passed on as duration.
        val pushed by viewModel.duration.collectAsState()
        val templates by viewModel.presets.collectAsState()
        val userTemplates by viewModel.userTemplates.collectAsState()

        // The view model is passed in as well, so the content can call it directly besides these
        // callbacks.
        StatusesContent(
            status = status,
            emoji = emoji,
            title = title,
            expiresAt = expiresAt,
            duration = pushed,
            templates = templates,
            userTemplates = userTemplates,
            onBack = { router.handleBack() },
            onSelectEmoji = ::selectEmoji,
            onDurationSelected = {
                updateStatusDuration(context, it)
            },
            viewModel = viewModel,
        )
    }

    private fun selectEmoji() {
        immediateScope.launch {
            router.pushOrReplace(
                EmojiScreen(
                    titleRes = R.string.set_status,
                    isCustom = false,
                )
            )

            // Read only after the picker has been pushed, and only the emoji's code is stored in
            // the view model.
            val emoji: Emoji = ScreenResults.getEmojiResult()

            viewModel.emoji.value = emoji.code
        }
    }

    private fun updateStatusDuration(context: Context, duration: UserStatusDuration) {
        immediateScope.launch {
            // For CUSTOM, expiresAt is set before the duration, so collectors of duration already
            // see the picked date. Other durations leave expiresAt unchanged.
            if (duration == UserStatusDuration.CUSTOM) {
                // Cancelling the date picker ends the coroutine, so neither expiresAt nor duration
                // changes and CUSTOM is not selected.
                val date = pickDate(context) ?: return@launch
                // The status lasts to the end of the picked day.
                viewModel.expiresAt.value = date.toDateTime(LocalTime(23, 59, 59, 999))
            }
            viewModel.duration.value = duration
        }
    }

}
