/*
 * Turns the signed-in user, the snooze time, the draft and scheduled counts and the system
 * notification setting into Compose state for the others screen, and passes theme changes, snooze
 * disabling and status clearing on to their repositories. The user flow is shared eagerly with
 * replay 1, so the header and status states both come from one upstream collection. The
 * notification setting is not observed, so refreshNotificationsEnabled must be called for the menu
 * to see a change.
 */
package others.screen

import actions2.UiAction
import android.content.Context
import androidx.core.app.NotificationManagerCompat
import app.compose.HeaderData
import app.compose.emptyHeader
import app.draft.DraftsRepository
import app.navigation.BaseViewModel
import app.store.UserStore
import app.util.SharedInstance
import com.belbero.model.user.User
import com.belbero.model.user.status.UserStatus
import datapoint.Result
import app.di5.UserStatusRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.shareIn
import notification.settings.repository.NotificationsSettingsRepository
import org.joda.time.DateTime
import org.koin.core.component.get
import settings.menu.Menu2
import settings.menu.create
import androidx.compose.runtime.State
import ui.view.setAppTheme

class OthersViewModel : BaseViewModel() {

    private val settingsRepository by lazy { get<DraftsRepository>() }
    private val notificationRepository by lazy { get<NotificationsSettingsRepository>() }

    private val statusStore by lazy { get<UserStatusRepository>() }

    private val context: Context by lazy { get() }

    private val userSession: UserStore by lazy { get() }
    /**
     * The initial value is read while the view model is built, which resolves the lazy context at
     * that point; it then stays unchanged until refreshNotificationsEnabled runs.
     */
    private val notificationsEnabled = MutableStateFlow(NotificationManagerCompat.from(context).areNotificationsEnabled())

    /**
     * Only -1, 1 and 2 are applied to the theme and return true; any other mode, for example 0,
     * returns false and changes nothing.
     */
    internal fun setAppearanceMode(mode: Int): Boolean {

        return when (mode) {
            -1,
            1,
            2 -> {
                context.setAppTheme(mode)

                true
            }

            else -> false
        }
    }

    internal fun refreshNotificationsEnabled() {
        val notificationsEnabled = NotificationManagerCompat
            .from(context)
            .areNotificationsEnabled()

        // MutableStateFlow ignores a value equal to the current one, so the menu is rebuilt only
        // when the setting actually changed.
        this.notificationsEnabled.value = notificationsEnabled
    }

    fun awakeNotifications() = scope.launch {
        notificationRepository.disableSnooze()
    }

    fun clearStatus(type: Long) {
        // NonCancellable lets the clear finish even if the scope is cancelled while it runs.
        scope.launch(NonCancellable) { statusStore.clearStatus(type) }
    }


    //region user

    val user: SharedFlow<User> = userSession
        .data
        .shareIn(
            scope = scope,
            started = SharingStarted.Eagerly,
            replay = 1
        )

    /**
     * Must stay below user, because properties initialize in declaration order and user would
     * still be null here otherwise.
     */
    internal val userInfoState: State<HeaderData> = user
        .map { user -> HeaderData(user.thumbAvatarImage(), user.displayName) }
        .asState(emptyHeader())

    /**
     * The initial value is read synchronously from the session, so the status shows before the
     * shared flow emits; a missing or invalid status becomes UserStatus.empty on both paths.
     */
    internal val userStatusState: State<UserStatus> = user
        .map { user -> user.status?.takeIf { status -> status.isValid } ?: UserStatus.empty }
        .asState(userSession.currentValue().status?.takeIf { status -> status.isValid } ?: UserStatus.empty)

    //endregion


    internal val currentDate: SharedFlow<Result<DateTime?>> = notificationRepository
        .snoozeFlow()
        .shareIn(
            scope = scope,
            started = SharingStarted.Eagerly,
            replay = 1
        )

    /**
     * Must stay below currentDate for the same initialization-order reason; combine emits only
     * after all four flows have emitted once, so the context-only menu is shown until then.
     */
    internal val menuState: State<Menu2> = combine(
        currentDate,
        settingsRepository.draftsCountFlow(),
        settingsRepository.scheduledCountFlow(),
        notificationsEnabled,
        transform = { snooze, drafts, scheduled, notificationsEnabled ->

            create(
                context,
                snooze.data,
                drafts,
                scheduled,
                notificationsEnabled
            )
        })
        .asState(
            create(
                context
            )
        )


    /**
     * There is no replay or buffer, so an event emitted while nothing collects is lost.
     */
    private val scrollEvents = MutableSharedFlow<UiAction>()
    internal fun shouldHideKeyboard(): Flow<UiAction> = scrollEvents
    fun resetScrollPositions() {
        // Main.immediate emits without a redispatch when the caller is already on the main thread.
        scope.launch(Dispatchers.Main.immediate) { scrollEvents.emit(SharedInstance) }
    }

}
