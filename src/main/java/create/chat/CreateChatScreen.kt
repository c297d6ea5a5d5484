/*
 * Builds the screen for creating a chat or a channel, binding each view of the create_chat layout
 * to values and flows on CreateChatViewModel. The constructor arguments go into the args bundle,
 * so the bundle constructor can rebuild the screen, and the view model is created lazily from the
 * same two values on first use. The save button opens a bottom sheet of ChatFolderVisibility
 * choices that writes viewModel.visibility, and the chosen entry's title then shows on that
 * button. The create button hides the keyboard, runs viewModel.create under a loading dialog and
 * hands the returned action to handleAction.
 */
package create.chat

import android.content.Context
import android.os.Bundle
import android.os.SystemClock
import android.view.View
import android.widget.TextView
import androidx.core.os.bundleOf
import app.dialogs.LoadingDialog
import app.navigation.BindableScreen
import app.ui.widgets.bindSelectedPosition
import bindings.ViewBinder
import bindings.bindText
import bindings.bindVisibility
import bindings.launchOnClick
import com.bluelinelabs.conductor.Controller
import com.google.android.material.appbar.MaterialToolbar
import com.belbero.ui.views.input.InputFieldView
import com.belbero.ui.views.spinner.ReselectableSpinner
import chat.folder.ChatFolderVisibility
import dev.chrisbanes.insetter.applyInsetter
import discussions.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.map
import ui.bottomsheet.BottomSheetActions
import ui.bottomsheet.actions.SheetSection
import ui.folder.ChatFolderAdapter
import bindings.bindTwoWay
import forms.bindError
import ui.view.hideKeyboard
import ui.view.showKeyboard
import actions2.DeeplinkAction
import actions2.SnackbarAction
import actions2.UiAction
import org.koin.core.parameter.parametersOf

/**
 * A null folderId is stored as -1L, the marker that the bundle constructor turns back into null.
 */
class CreateChatScreen(
    private val isChannel: Boolean,
    private val folderId: Long?,
) : BindableScreen(
    bundleOf(
        ARG_IS_CHANNEL to isChannel,
        ARG_FOLDER_ID to (folderId ?: -1L),
    )
) {

    constructor(bundle: Bundle) : this(
        isChannel = bundle.getBoolean(ARG_IS_CHANNEL),
        folderId = bundle.getLong(ARG_FOLDER_ID).takeUnless { it == -1L },
    )

    // Resolved from the root Koin scope and destroyed together with this screen.
    private val viewModel: CreateChatViewModel by lazy(LazyThreadSafetyMode.NONE) {
        // createParameters passes isChannel and folderId in that order, and the listener ties
        // destroy to this screen's postDestroy.
        val createdViewModel = getKoin().scopeRegistry.rootScope.get<CreateChatViewModel>(null) { createParameters() }
        addLifecycleListener(object : Controller.LifecycleListener() {
            override fun postDestroy(controller: Controller) {
                createdViewModel.destroy()
            }
        })
        createdViewModel
    }

    override fun createBinding(): BindableScreen.ScreenBinding = bindLayout(R.layout.create_chat) {
        bindLayout(this, it)
    }

    /**
     * A DeeplinkAction first pops this screen, so the target opens in its place instead of above
     * it; any other UiAction is ignored.
     */
    override fun handleAction(action: UiAction) {
        when (action) {
            is DeeplinkAction -> {
                onNavigateUp()
                navigate(action.deeplink, router)
            }

            is SnackbarAction -> {
                action.show(view)
            }
        }
    }

    /**
     * rootView is passed only to the create button, which takes the context it hands to the
     * loading dialog from it.
     */
    private fun bindLayout(binder: BindableScreen.ControllerBinder, rootView: View) {
        binder.bind<MaterialToolbar>(R.id.toolbar) { bindToolbar(this) }
        binder.bind<View>(R.id.channel_visibility) { bindChannelVisibility(this) }
        binder.bind<View>(R.id.folder_visibility) { bindFolderVisibility(this) }
        binder.bind<InputFieldView>(R.id.input_field) { bindInputField(this) }
        binder.bind<ReselectableSpinner>(R.id.folder_spinner) { bindFolderSpinner(this) }
        binder.bind<TextView>(R.id.save_button) { bindSaveButton(this, binder) }
        binder.bind<View>(R.id.create_button) { bindCreateButton(this, rootView) }
        binder.bind<View>(R.id.loading) { bindLoading(this) }
        binder.bind<View>(R.id.enabled) { bindEnabled(this) }
    }

    /**
     * Shown only while loading is false, the opposite of the view bound in bindLoading, so exactly
     * one of the two is visible at any time.
     */
    private fun bindEnabled(binder: ViewBinder<View>) {
        binder.bindVisibility(viewModel.loading.map { !it })
    }

    private fun bindLoading(binder: ViewBinder<View>) {
        binder.bindVisibility(viewModel.loading)
    }

    private fun bindFolderSpinner(binder: ViewBinder<ReselectableSpinner>) {
        val adapter = ChatFolderAdapter()

        binder.view.adapter = adapter
        // A user pick writes the index into the view model, and bindSelectedPosition carries later
        // changes of that value back to the spinner.
        binder.view.onItemSelectedListener = { position, _ ->
            viewModel.selectedFolderIndex.value = position
        }

        binder.bindSelectedPosition(viewModel.selectedFolderIndex)

        // Each new folder list replaces the adapter's items, then the stored index is applied
        // again so the spinner keeps showing the view model's choice.
        binder.bind(viewModel.folders) {
            adapter.setFolders(it)

            binder.view.setSelectionSilently(viewModel.selectedFolderIndex.value)
        }
    }

    private fun bindSaveButton(binder: ViewBinder<TextView>, rootBinder: BindableScreen.ControllerBinder) {
        binder.view.setOnClickListener(DebouncedClickListener(rootBinder))
        // The label follows visibility, turning each entry's titleRes into text through the
        // screen's context.
        binder.bindText(viewModel.visibility.map { rootBinder.context.getString(it.titleRes) })
    }

    private fun bindCreateButton(binder: ViewBinder<View>, rootView: View) {
        binder.launchOnClick(Dispatchers.Main) {
            // The keyboard is hidden before the loading dialog appears, so it does not stay over
            // the dialog.
            view?.hideKeyboard()
            createChat(rootView.context)
        }
    }

    private fun bindToolbar(binder: ViewBinder<MaterialToolbar>) {
        binder.view.applyInsetter {
            type(statusBars = true, displayCutout = true) {
                padding()
            }
        }
        binder.view.setNavigationOnClickListener {
            onNavigateUp()
        }
        binder.view.setTitle(
            if (isChannel) R.string.create_channel
            else R.string.create_chat
        )
    }

    private fun onNavigateUp() {
        router.popCurrentController()
    }

    private fun bindChannelVisibility(binder: ViewBinder<View>) {
        // Both channel-only sections are shown only when isChannel is true and are GONE for plain
        // chats.
        binder.view.visibility = if (isChannel) View.VISIBLE else View.GONE
    }

    private fun bindFolderVisibility(binder: ViewBinder<View>) {
        binder.view.visibility = if (isChannel) View.VISIBLE else View.GONE
    }

    private fun bindInputField(binder: ViewBinder<InputFieldView>) {
        binder.bindTwoWay(viewModel.name, true)
        binder.bindError(viewModel.nameError)

        // The keyboard is requested after a 500 ms delay, once the field is on screen.
        binder.view.editText.showKeyboard(delay = 500L)
    }

    private fun showFolderMenu(context: Context) {
        BottomSheetActions(
            context = context,
            onDismiss = NoOpAction,
            dividerMode = SheetSection.ACTIONS,
            false,
        ).apply {
            title(R.string.folder_menu_title)

            // Each ChatFolderVisibility entry becomes one action, and tapping it stores that entry
            // through selectFolder.
            ChatFolderVisibility.entries.forEach { item ->
                addActionWithSubtitle(
                    iconRes = item.iconRes,
                    title = item.titleRes,
                    subtitle = item.descriptionRes,
                    onClick = { selectFolder(item) },
                )
            }

            // If no entries were added, the sheet is not shown at all.
            if (!hasNoActions()) {
                show()
            }
        }
    }

    private fun selectFolder(item: ChatFolderVisibility) {
        viewModel.visibility.value = item
    }

    private fun createParameters() = parametersOf(isChannel, folderId)

    companion object {
        private const val ARG_IS_CHANNEL = "ARG_IS_CHANNEL"
        private const val ARG_FOLDER_ID = "ARG_FOLDER_ID"
    }

    // Ignores clicks that arrive within the interval after the last accepted one.
    private inner class DebouncedClickListener(
        private val binder: BindableScreen.ControllerBinder,
        private val interval: Long = 300L,
        private val resetOnEveryClick: Boolean = false,
    ) : View.OnClickListener {

        private var lastClick = 0L

        /**
         * With interval 300, a click at 1000 ms is accepted and sets lastClick to 1000. A click at
         * 1200 is dropped because 1300 < 1200 fails, and one at 1301 opens the menu again. Because
         * the check is strict, a click at exactly 1300 is also dropped.
         */
        override fun onClick(view: View) {
            val elapsedRealtime = SystemClock.elapsedRealtime()
            if (lastClick + interval < elapsedRealtime) {
                lastClick = elapsedRealtime
                showFolderMenu(binder.context)
            }
            // When this flag is set, dropped clicks also move lastClick, so steady tapping keeps
            // the menu closed until a full interval passes with no clicks.
            if (resetOnEveryClick) {
                lastClick = elapsedRealtime
            }
        }
    }

    private object NoOpAction : () -> Unit {
        override fun invoke() {}
    }

    /**
     * create runs inside the dialog's block, and its action is handled before that block returns.
     */
    private suspend fun createChat(context: Context) {
        LoadingDialog.withLoading(context) {
            val action = viewModel.create()

            handleAction(action)
        }
    }

}
