/*
 * Shows the notification settings as a list and turns user input on it into view model updates.
 * Each list emitted by the view model replaces the adapter contents. Clicks on switches, two-line
 * rows, banners and text buttons lead to a view model call, a single-choice dialog, a time picker,
 * a permission request or the system notification settings. A banner click records the time and
 * requests POST_NOTIFICATIONS. A denial that comes back within a short window opens system
 * settings instead. The time picker coroutine carries a tag, so the screen can cancel it when the
 * activity starts again.
 */
package notification.settings.screen

import actions2.SnackbarAction
import actions2.ToastAction
import actions2.UiAction
import android.Manifest.permission
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.os.SystemClock
import android.view.View
import androidx.annotation.StringRes
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.extensions.android.resolveAttribute
import app.listcontroller.DecoratedItem
import app.listcontroller.ListItemDecoration
import app.navigation.BindableScreen
import app.navigation.BindableScreen.ControllerBinder
import app.notifications.api.NotificationsHelper
import app.notifications.settings.SettingsSection
import bindings.ViewBinder
import co.quateto.items.common.BannerItem
import co.quateto.items.common.SwitchItem
import co.quateto.items.common.TextButtonItem
import co.quateto.items.common.TwoLineTextButtonItem
import com.bluelinelabs.conductor.Controller
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.mikepenz.fastadapter.FastAdapter
import com.mikepenz.fastadapter.adapters.ItemAdapter
import com.belbero.notification.settings.R
import com.belbero.notification.settings.model.schedule.DaysOption
import com.belbero.notification.settings.model.state.StateOption
import com.belbero.notification.settings.screen.DisabledNotificationsBannerItem
import com.belbero.notification.settings.screen.SnoozedNotificationsBannerItem
import coroutines.cancelByTag
import coroutines.launchTagged
import datetimepicker.pickTime
import design.R as DesignR
import dev.chrisbanes.insetter.InsetterApplyTypeDsl
import dev.chrisbanes.insetter.InsetterDsl
import dev.chrisbanes.insetter.applyInsetter
import kotlinx.coroutines.launch
import selection.SelectionMode2
import org.joda.time.LocalTime
import org.koin.core.component.inject

class NotificationsSettingsScreen : BindableScreen() {

  // Resolved from the root scope and destroyed together with this screen.
  private val viewModel: NotificationsSettingsViewModel by lazy(LazyThreadSafetyMode.NONE) {
    // The lazy block runs only on first access, so the destroy listener is registered once, and
    // only if viewModel was touched. NONE skips synchronization, so the first access must happen
    // on one thread.
    val viewModel = getKoin().scopeRegistry.rootScope.get<NotificationsSettingsViewModel>()

    addLifecycleListener(object : Controller.LifecycleListener() {
      override fun postDestroy(controller: Controller) {
        viewModel.destroy()
      }
    })

    viewModel
  }

  /**
   * Holds the rows currently shown; bindSettingsList attaches it to the FastAdapter, and each
   * emission of pushed replaces its whole content.
   */
  private val adapterItems = ItemAdapter<DecoratedItem<*>>()
  /**
   * Gets every matching permission result before the view model re-reads permission state.
   */
  private val settingsStore: NotificationsHelper by inject()

  /**
   * Binds the toolbar and the list, then starts feeding view model lists into adapterItems and
   * routes view model messages to handleAction.
   */
  override fun createBinding() = bindLayout(R.layout.screen_notifications_settings) {
    bind<View>(R.id.toolbar) { bindToolbar(this) }
    bind<View>(R.id.list) { bindSettingsList(this@bindLayout, this) }

    mainScope.launch {
      viewModel.pushed.collect { adapterItems.setNewList(it) }
    }

    handleActions(viewModel.messages)
  }

  /**
   * Cancels a time picker coroutine still pending under TIME_TAG, so its choice is never applied.
   */
  override fun onActivityStarted(activity: Activity) {
    mainScope.cancelByTag(TIME_TAG)
  }

  /**
   * Permission state is re-read every time the hosting activity stops.
   */
  override fun onActivityStopped(activity: Activity) {
    super.onActivityStopped(activity)
    viewModel.refreshPermission()
  }

  /**
   * Only toasts and snackbars are shown; any other action is ignored.
   */
  override fun handleAction(action: UiAction) {
    when (action) {
      is ToastAction -> action.show2(view)
      is SnackbarAction -> action.show(view)
      else -> Unit
    }
  }

  override fun onRequestPermissionsResult(
    requestCode: Int,
    permissions: Array<String>,
    grantResults: IntArray
  ) {
    // Skips results for other request codes and results with empty arrays, which Android delivers
    // when a request is interrupted.
    if ((requestCode != permissionRequestCode) || permissions.isEmpty() || grantResults.isEmpty()) {
      return
    }

    // The store sees the result whether it was granted or denied.
    settingsStore.onPermissionResult(mainScope, permissions, grantResults)

    // Only the first entry is checked, since only one permission is ever requested here.
    if (grantResults[0] == PERMISSION_GRANTED) {
      viewModel.refreshPermission()
      return
    }

    // A denial that arrives right after the request means the system dialog was not shown,
    // so the notification settings are opened instead.
    val secondsPassed = SystemClock.elapsedRealtime() - lastPermissionRequestTime
    // With the request at 10_000 ms, a denial at 10_150 gives 150 < 200 and opens settings, while
    // a denial at 12_000 gives 2_000 and does nothing.
    if (secondsPassed < permissionRetryWindowMillis) {
      activity?.let(viewModel::openNotificationSettings)
    }
  }

  private fun bindSettingsList(binder: ControllerBinder, view: ViewBinder<View>) {
    view.view.applyInsetter(::applyListInsets)

    with(view.view as RecyclerView) {
      val manager = LinearLayoutManager(context)

      // No item animator, so replacing the whole list with setNewList redraws rows without change
      // animations.
      itemAnimator = null

      layoutManager = manager

      addItemDecoration(ListItemDecoration(context, resolveAttribute(DesignR.attr.listDividerColor, context)))

      // One item adapter at index 0. The event hooks send each item type's clicks to the handlers
      // below.
      adapter = FastAdapter<DecoratedItem<*>>().apply {
        addAdapter(0, adapterItems)
        addEventHooks(
          listOf(
            TextButtonItem.createOnClickBehavior { onTextButtonClick(binder, it) },
            BannerItem.create(::onBannerClick, ::onBannerAction),
            SwitchItem.createCheckedAdapter { item, check -> onSwitchChanged(item, check) },
            TwoLineTextButtonItem.createOnClickBehavior { onTwoLineItemClick(binder, it) }
          )
        )
      }
    }
  }

  /**
   * Each dialog starts from the current value: chats for messages, threads for threads, and the
   * schedule's days and mode. START and END each write only their own bound.
   */
  private fun onTwoLineItemClick(binder: ControllerBinder, item: TwoLineTextButtonItem) {
    mainScope.launch {
      // The cast throws ClassCastException if an item id is not a SettingsSection.
      when (item.buttonId as SettingsSection) {
        SettingsSection.MESSAGES_OPTIONS -> showMessagesStateDialog(binder.context, viewModel.state().chats)
        SettingsSection.THREADS_OPTIONS -> showThreadsStateDialog(binder.context, viewModel.state().threads)
        SettingsSection.DAYS -> showDaysDialog(binder.context, viewModel.schedule().days)
        SettingsSection.TIME -> showTimeModeDialog(binder.context, viewModel.schedule().mode)

        SettingsSection.START -> showTimePicker { viewModel.updateScheduleTime(timeStart = it) }
        SettingsSection.END -> showTimePicker { viewModel.updateScheduleTime(timeEnd = it) }

        else -> Unit
      }
    }
  }

  /**
   * Only the SYSTEM button has an effect; any other text button id is ignored.
   */
  private fun onTextButtonClick(binder: ControllerBinder, item: TextButtonItem) {
    if (item.buttonId == SettingsSection.SYSTEM) {
      openSystemNotificationSettings(binder.context)
    }
  }

  private fun onBannerClick(item: BannerItem) {
    // Banner types other than these two do nothing on click.
    when (item) {
      is DisabledNotificationsBannerItem -> {
        // Stored before the request so that the retry window in onRequestPermissionsResult starts
        // here.
        lastPermissionRequestTime = SystemClock.elapsedRealtime()

        // The result of this request is handled in onRequestPermissionsResult.
        requestPermissions(
          arrayOf(permission.POST_NOTIFICATIONS),
          permissionRequestCode
        )
      }
      is SnoozedNotificationsBannerItem -> viewModel.disableSnooze()
    }
  }

  /**
   * Banner action buttons are ignored.
   */
  private fun onBannerAction(it: BannerItem) = Unit

  private fun onSwitchChanged(item: SwitchItem, check: Boolean) {
    val state = if (check) StateOption.ON else StateOption.OFF

    when (item.id as SettingsSection) {
      // MESSAGES passes the same state as the first two arguments; every other switch sets one
      // named state.
      SettingsSection.MESSAGES -> viewModel.updateStates(state, state)
      SettingsSection.THREADS -> viewModel.updateStates(threads = state)
      SettingsSection.REACTIONS -> viewModel.updateStates(reactions = state)
      SettingsSection.TASKS -> viewModel.updateStates(tasks = state)
      SettingsSection.VIDEOCALLS -> viewModel.updateStates(videoCalls = state)

      else -> Unit
    }
  }

  /**
   * Only DAILY and WEEKDAYS are offered, whatever the current option.
   */
  private fun showDaysDialog(context: Context, option: DaysOption) = showSingleChoiceDialog(
    context,
    arrayOf(DaysOption.DAILY, DaysOption.WEEKDAYS),
    option,
    R.string.notification_settings_days,
    { it.days(context) },
    ::onDaysSelected
  )

  private fun onDaysSelected(value: DaysOption) {
    viewModel.updateScheduleDays(value)
  }

  private fun showMessagesStateDialog(context: Context, option: StateOption) = showSingleChoiceDialog(
    context,
    arrayOf(StateOption.ON, StateOption.ONLY_MENTIONS),
    option,
    R.string.notification_settings_messages,
    { it.forMessages(context) },
    ::onMessagesStateSelected
  )

  private fun onMessagesStateSelected(value: StateOption) {
    // Any messages choice also sets personal chats (dialogs) to ON, whichever value was picked.
    viewModel.updateStates(chats = value, dialogs = StateOption.ON)
  }

  private fun showThreadsStateDialog(context: Context, option: StateOption) = showSingleChoiceDialog(
    context,
    arrayOf(StateOption.ON, StateOption.ONLY_MENTIONS),
    option,
    R.string.notification_settings_threads,
    { it.forThreads(context) },
    ::onThreadsStateSelected
  )

  private fun onThreadsStateSelected(value: StateOption) {
    viewModel.updateStates(threads = value)
  }

  private fun showTimeModeDialog(context: Context, option: SelectionMode2) = showSingleChoiceDialog(
    context,
    arrayOf(SelectionMode2.ALL, SelectionMode2.SELECTED),
    option,
    R.string.notification_settings_time,
    { it.time(context) },
    ::onTimeModeSelected
  )

  /**
   * ALL clears both bounds. SELECTED always resets the range to 08:00–20:00, even if other times
   * were set before.
   */
  private fun onTimeModeSelected(value: SelectionMode2) {
    when (value) {
      SelectionMode2.ALL -> viewModel.updateScheduleTime(null, null)
      SelectionMode2.SELECTED -> viewModel.updateScheduleTime(LocalTime(8, 0), LocalTime(20, 0))
    }
  }

  /**
   * Labels come from toString, in the same order as options. Tapping a row only moves the local
   * selection; only OK passes options[selection] to action, and Cancel discards it.
   */
  private fun <T> showSingleChoiceDialog(
    context: Context,
    options: Array<T>,
    option: T,
    @StringRes title: Int,
    toString: (T) -> String,
    action: (T) -> Unit
  ) {
    val strings = options.map(toString).toTypedArray()

    // indexOf gives -1 when option is not in options, and the dialog then starts with no row
    // checked.
    var selection = options.indexOf(option)

    MaterialAlertDialogBuilder(context)
      .setTitle(title)
      .setSingleChoiceItems(strings, selection) { _, which ->
        selection = which
      }
      .setPositiveButton(R.string.ok) { _, _ ->
        action(options[selection])
      }
      .setNegativeButton(R.string.cancel) { _, _ -> }
      .show()
  }

  /**
   * The coroutine is tagged so onActivityStarted can cancel it. If the view is gone or pickTime
   * returns null, action is not called.
   */
  private fun showTimePicker(action: (LocalTime) -> Unit) {
    mainScope.launchTagged(TIME_TAG) {
      val context = view?.context ?: return@launchTagged
      val time = pickTime(context) ?: return@launchTagged

      action(time)
    }
  }

  private fun openSystemNotificationSettings(context: Context) {
    // Puts the package name under two keys, one of them Settings.EXTRA_APP_PACKAGE, and also adds
    // the app uid.
    val intent = Intent("android.settings.APP_NOTIFICATION_SETTINGS")

    with(intent) {
      putExtra("app_package", context.packageName)
      putExtra("app_uid", context.applicationInfo.uid)
      putExtra("android.provider.extra.APP_PACKAGE", context.packageName)
    }

    startActivity(intent)
  }

  private fun applyListInsets(builder: InsetterDsl) {
    // The list gets padding for the IME and navigation bar insets.
    builder.type(ime = true, navigationBars = true, f = ::applyListStatusBarInset)
  }

  private fun applyListStatusBarInset(inset: InsetterApplyTypeDsl) {
    inset.padding()
  }

  private fun bindToolbar(view: ViewBinder<View>) {
    view.view.applyInsetter(::applyToolbarInsets)

    (view.view as MaterialToolbar).setNavigationOnClickListener(::onNavigationClick)
  }

  private fun applyToolbarInsets(builder: InsetterDsl) {
    // The toolbar gets padding for the status bar inset only.
    builder.type(statusBars = true, f = ::applyToolbarStatusBarInset)
  }

  private fun applyToolbarStatusBarInset(inset: InsetterApplyTypeDsl) {
    inset.padding()
  }

  private fun onNavigationClick(view: View) {
    // Navigation click leaves the screen by popping this controller.
    router.popCurrentController()
  }

  /**
   * onRequestPermissionsResult matches results against this request code.
   */
  private val permissionRequestCode = 1727112980
  /**
   * A denial that arrives within this many milliseconds of the request counts as one where no
   * dialog was shown.
   */
  private val permissionRetryWindowMillis = 200L

  /**
   * 0 until the first banner request, so a result without a request from this screen falls outside
   * the window.
   */
  private var lastPermissionRequestTime = 0L

  private companion object {

    /**
     * Shared by launchTagged and cancelByTag, so both refer to the same coroutine.
     */
    const val TIME_TAG = "pickTime"
  }
}
