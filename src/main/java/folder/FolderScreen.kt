/*
 * Shows a form that creates a folder when the id is -1 and edits it otherwise. The mode picks the
 * title, button text, helper visibility and whether a delete menu item exists. createBinding
 * inflates the layout, and the companion's bindLayout ties each view to the view model's flows:
 * the title text and its error, loading-driven visibility, and the save button. It then passes the
 * model's events to handleActions. handleAction shows snackbars and closes the screen on
 * EmptyAction. The delete item waits for a confirmation dialog before asking the model to delete.
 */
package folder

import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import actions2.EmptyAction
import actions2.SnackbarAction
import actions2.UiAction
import androidx.core.os.bundleOf
import app.R
import app.navigation.BindableScreen
import app.navigation.BindableScreen.ControllerBinder
import bindings.BindingHelpers
import bindings.ViewBinder
import bindings.launchOnClick
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton
import com.belbero.ui.views.input.InputFieldView
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import dev.chrisbanes.insetter.applyInsetter
import forms.bindError
import forms.bindText
import org.koin.core.parameter.parametersOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import ui.view.addTintedMenuItem
import ui.view.focusAndShowKeyboard

internal class FolderScreen(private val folderId: Long) : BindableScreen(bundleOf("ARG_ID" to folderId)) {
    /**
     * Restores the screen from its arguments; a missing ARG_ID yields -1, which selects CREATE
     * mode.
     */
    constructor(bundle: Bundle) : this(bundle.getLong("ARG_ID", -1L))

    private val mode: FolderMode = if (folderId == -1L) FolderMode.CREATE else FolderMode.EDIT

    /**
     * Built on first access without synchronization, so it should only be read from the main
     * thread. The provider also registers a listener that destroys the model once this controller
     * is destroyed.
     */
    private val screenModel: FolderViewModel by lazy(LazyThreadSafetyMode.NONE) {
        ScreenModelProvider(null, null, { parametersOf(this@FolderScreen.folderId) }, this@FolderScreen).invoke() as FolderViewModel
    }

    /**
     * title and button are string resource ids; showHelper and showDelete decide the visibility of
     * the helper view and the delete menu item.
     */
    private enum class FolderMode(
        val title: Int,
        val showHelper: Boolean,
        val showDelete: Boolean,
        val button: Int
    ) {
        CREATE(R.string.folder_create_title, true, false, R.string.folder_create_button),
        EDIT(R.string.folder_edit_title, false, true, R.string.folder_edit_button)
    }

    public companion object {
        private fun bindLayout(screen: FolderScreen, binder: ControllerBinder, view: View) {
            binder.bindView<MaterialToolbar>(R.id.toolbar) { bindToolbar(screen, binder, this) }
            binder.bindView<View>(R.id.helper) { bindHelperVisibility(screen, this) }
            binder.bindView<InputFieldView>(R.id.input) { bindInputField(screen, this) }
            binder.bindView<MaterialButton>(R.id.button) { bindButton(screen, this) }
            // progress is visible while loading and content is visible when not loading, so only
            // one of the two shows at a time.
            binder.bindView<View>(R.id.progress) { bindState(screen, this) }
            binder.bindView<View>(R.id.content) { bindEnabled(screen, this) }
            screen.handleActions(screen.screenModel.events)
        }

        private fun bindEnabled(screen: FolderScreen, bind: ViewBinder<View>) {
            // Hides the content view while loading is true; for example, loading false maps to
            // true and shows it.
            BindingHelpers.bindVisibility(bind, screen.screenModel.loading.map { !it })
        }

        private fun bindToolbar(screen: FolderScreen, binder: ControllerBinder, bind: ViewBinder<MaterialToolbar>) {
            // Pads the toolbar below the status bar and display cutout
            bind.view.applyInsetter {
                type(statusBars = true, displayCutout = true) { padding() }
            }
            // The navigation icon pops this screen without saving.
            bind.view.setNavigationOnClickListener { view -> screen.router.popCurrentController() }
            bind.view.setTitle(screen.mode.title)
            if (screen.mode.showDelete) {
                val menu = bind.view.menu
                val context = binder.context
                // The menu item is added only in EDIT mode, since CREATE has showDelete false.
                menu.addTintedMenuItem(context, R.id.delete, R.drawable.ic_delete, true) { item -> screen.showDeleteDialog(context) }
            }
        }

        private fun bindHelperVisibility(screen: FolderScreen, bind: ViewBinder<View>) {
            // 0 is View.VISIBLE and 8 is View.GONE, so in EDIT mode the helper takes no space.
            bind.view.setVisibility(if (screen.mode.showHelper) 0 else 8)
        }

        private fun bindInputField(screen: FolderScreen, bind: ViewBinder<InputFieldView>) {
            bind.bindText(screen.screenModel.title, true)
            bind.bindError(screen.screenModel.titleError)
            // The keyboard is requested after a 500 ms delay rather than immediately.
            bind.view.editText.focusAndShowKeyboard(delay = 500L)
        }

        private fun bindButton(screen: FolderScreen, bind: ViewBinder<MaterialButton>) {
            bind.view.setText(screen.mode.button)
            // join suspends the click coroutine until the save job finishes, instead of returning
            // once the job is launched.
            bind.launchOnClick { screen.screenModel.save().join() }
        }

        private fun bindState(screen: FolderScreen, bind: ViewBinder<View>) {
            BindingHelpers.bindVisibility(bind, screen.screenModel.loading)
        }
    }

    override fun createBinding(): ScreenBinding {
        return bindLayout(R.layout.screen_folder) { view: View ->
            bindLayout(this@FolderScreen, this, view)
        }
    }

    /**
     * Actions other than snackbars and EmptyAction are ignored here.
     */
    override fun handleAction(action: UiAction) {
        if (action is SnackbarAction) {
            action.show(view)
        } else if (action is EmptyAction) {
            router.popCurrentController()
        }
    }

    /**
     * Suspends until the dialog resumes the continuation: Cancel or dismissing it gives false,
     * Delete gives true. Only a confirmed choice deletes the folder.
     */
    private fun showDeleteDialog(context: Context) = mainScope.launch {
        val confirmed = suspendCoroutine<Boolean> { continuation: Continuation<Boolean> ->
            MaterialAlertDialogBuilder(context).setTitle(R.string.delete_folder_title).setMessage(R.string.delete_folder_message).setNegativeButton(R.string.cancel) { dialog: DialogInterface?, which: Int -> continuation.resume(false) }.setPositiveButton(R.string.delete) { dialog: DialogInterface?, which: Int -> continuation.resume(true) }.setOnCancelListener { dialog: DialogInterface? -> continuation.resume(false) }.show()
        }
        if (confirmed) {
            screenModel.delete()
        }
    }
}
