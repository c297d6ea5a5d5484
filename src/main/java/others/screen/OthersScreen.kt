/*
 * Builds a Compose screen with a user header, a status row, a menu and several dialogs, and routes
 * each menu choice to navigation, a dialog or an activity. Dialog and snackbar visibility live in
 * mutableStateOf fields that the composition reads, so click handlers show a dialog just by
 * setting a value. A view model taken from the Koin root scope supplies the displayed state and is
 * destroyed once the controller reaches postDestroy. Resuming the activity refreshes notification
 * state, and a flow collected in the composition can scroll the content back to the top.
 */
package others.screen

import actions2.SnackbarAction
import android.app.Activity
import android.content.Intent
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.ComposeView
import aboutapp.AboutAppScreen
import app.compose.ScreenContent
import app.dialog.DialogVisibility
import app.navigation.Reselectable
import app.navigation.ComposableScreen
import app.parcel.UserKeyParcel
import app.snooze2.SnoozeNotificationsScreen
import app.status.StatusesScreen
import app.ui.chips.StandaloneSnackbarHost
import app.util.SharedInstance
import com.bluelinelabs.conductor.Controller
import com.belbero.files.management.FilesManagementActivity
import coroutines.launchTagged
import datapoint.Result
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.first
import notification.settings.screen.NotificationsSettingsScreen
import settings.menu.MenuItemType
import others.SnackbarMessage
import ui.theme.AppTheme
import work.schedule.ScheduledWorkOptions

internal class OthersScreen : ComposableScreen(), Reselectable {

    /**
     * LazyThreadSafetyMode.NONE gives unsynchronized initialization, so the first access must
     * happen on a single thread. The destroy listener is registered only on that first access, so
     * a presenter is never created just to be destroyed.
     */
    private val presenter by lazy(LazyThreadSafetyMode.NONE) {
        val presenter = getKoin().scopeRegistry.rootScope.get<OthersViewModel>()
        // The presenter is released together with this screen.
        addLifecycleListener(object : Controller.LifecycleListener() {
            override fun postDestroy(controller: Controller) {
                presenter.destroy()
            }
        })
        presenter
    }

    private val snoozedState = mutableStateOf(false)
    private val themeDialogState = mutableStateOf(false)

    private val messageState = mutableStateOf<SnackbarAction?>(null)
    private val scaffoldState = SnackbarHostState()

    private val selectedTimezoneState = mutableStateOf<DialogVisibility>(DialogVisibility.Hidden)
    /**
     * Delegating to the state object lets handlers and lambdas assign plain values while still
     * triggering recomposition of the timezone dialog.
     */
    private var selectedTimezone by selectedTimezoneState

    /**
     * Scroll positions reset when the tab is selected again.
     */
    override fun onReselected() {
        presenter.resetScrollPositions()
    }

    override fun onActivityResumed(activity: Activity) {
        super.onActivityResumed(activity)
        presenter.refreshNotificationsEnabled()
    }

    override fun composeOn(view: ComposeView) = view.setContent {
        val scrollState = rememberScrollState()
        // Keyed on Unit, this collection starts once when the content enters composition.
        // collectLatest cancels a running scroll animation when a newer value arrives, and only
        // SharedInstance values scroll to the top.
        LaunchedEffect(Unit) {
            presenter.shouldHideKeyboard().collectLatest {
                if (it == SharedInstance) scrollState.animateScrollTo(0)
            }
        }
        AppTheme {
            ScreenContent(
                scrollState = scrollState,
                headerState = presenter.userInfoState,
                menuState = presenter.menuState,
                statusState = presenter.userStatusState,
                onOpenProfile = { openProfile() },
                onSelectStatus = { navigate(StatusesScreen(), router, 100L) },
                onClearStatus = { presenter.clearStatus(it) },
                onSectionClick = ::handleSelection,
            )

            StandaloneSnackbarHost(snackbarState = scaffoldState)
            maybeShowAwakeNotificationsDialog(
                show = snoozedState,
                onDismiss = { presenter.awakeNotifications() },
            )
            maybeShowThemeDialog(
                show = themeDialogState,
                onSelect = { applyThemeMode(it) },
            )
            // Reads messageState, which applyThemeMode sets after a successful appearance change.
            maybeShowSnackbar(messageState, scaffoldState)
            maybeShowTimeZoneDialog(
                dialogState = selectedTimezone,
                snackbarHostState = scaffoldState,
                onDismiss = { selectedTimezone = DialogVisibility.Hidden },
            )
        }
    }

    private fun applyThemeMode(mode: Int) {
        // The restart snackbar is posted only when setAppearanceMode returns true.
        if (presenter.setAppearanceMode(mode)) {
            messageState.value = SnackbarAction(SnackbarMessage.RESTART)
        }
    }

    private fun handleSelection(type: MenuItemType) {
        // If the controller has no view, every menu click is ignored, including those that do not
        // use the context.
        val context = view?.context ?: return
        when (type) {
            MenuItemType.SNOOZE -> snoozeOrAwakeNotifications()
            MenuItemType.NOTIFICATIONS -> navigate(NotificationsSettingsScreen(), router, 100L)
            MenuItemType.THEME -> themeDialogState.value = true
            MenuItemType.PROFILE -> openProfile()
            MenuItemType.STORAGE -> startActivity(Intent(context, FilesManagementActivity::class.java))
            MenuItemType.TIMEZONE -> selectedTimezone = DialogVisibility.Expanded
            MenuItemType.DRAFTS -> navigate(ScheduledWorkOptions(), router, 100L)
            MenuItemType.SCHEDULED -> navigate(ScheduledWorkOptions(true), router, 100L)
            MenuItemType.ABOUT -> navigate(AboutAppScreen(), router, 100L)
        }
    }

    private fun openProfile() {
        mainScope.launchTagged("openUserScreen") {
            // Suspends until a user with a positive id is emitted, so the profile opens only once
            // a real user is loaded.
            val user = presenter.user.first { it.id > 0L }
            navigate(UserKeyParcel(user.id), router, 100L)
        }
    }

    private fun snoozeOrAwakeNotifications() {
        immediateScope
            .launchTagged("snoozeOrAwakeNotifications") {
                // Any Result other than Success ends the coroutine without feedback.
                val result = presenter.currentDate.first() as? Result.Success
                    ?: return@launchTagged
                val time = result.value

                // A null value leads to the snooze screen. Any other value shows the dialog whose
                // dismissal calls awakeNotifications.
                if (time == null) {
                    navigate(SnoozeNotificationsScreen(), router, 100L)
                } else {
                    snoozedState.value = true
                }
            }
    }
}
