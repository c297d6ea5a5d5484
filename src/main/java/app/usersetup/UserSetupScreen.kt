/*
 * Drives a setup screen where the user picks an avatar image, fills in two text fields and submits
 * them through a view model held in a Koin scope. createBinding wires each view id to a private
 * bind function, and all of them read or write the same ViewModelSetup, which is created lazily on
 * first access. The text fields feed the view model's flows, those flows decide whether the
 * content view is enabled, and the content view's launched block calls updateUser behind a loading
 * dialog. Events from the view model come back through handleAction, which either advances the
 * enclosing AccountSetupFragment or shows the permission dialog.
 */
package app.usersetup

import kotlinx.coroutines.Dispatchers
import actions2.DataAction
import actions2.UiAction
import android.view.inputmethod.EditorInfo
import app.accountsetup.AccountSetupFragment
import app.accountsetup.ViewModelSetup
import app.attachments.PermissionDialog
import app.dialogs.LoadingDialog
import android.view.View
import app.navigation.BindableScreen
import app.navigation.rootRouter
import com.belbero.images.view.AvatarImageView
import app.ui.extensions.bindAvatar
import forms.bindError
import forms.bindText
import app.workspaces.WorkspaceColors
import app.workspaces.WorkspaceDrawables
import app.workspaces.WorkspaceIds
import app.workspaces.WorkspaceLayouts
import bindings.ViewBinder
import bindings.bindEnabled
import bindings.launchWith
import com.bluelinelabs.conductor.Controller
import com.google.android.material.textfield.TextInputLayout
import com.belbero.files.external.UploadDialog
import com.belbero.ui.views.input.InputFieldView
import dev.chrisbanes.insetter.applyInsetter
import kotlinx.coroutines.flow.combine
import org.koin.core.qualifier.named
import ui.view.resolveColorStateList

class UserSetupScreen : BindableScreen() {

    private val viewModel: ViewModelSetup
        get() = viewModelLazy.value

    // The view model lives in a Koin scope tied to this controller; a lifecycle callback closes it
    private val viewModelLazy: Lazy<ViewModelSetup> = lazy(LazyThreadSafetyMode.NONE) {
        val scopeId = ViewModelSetup::class.java.name
        // The close listener is registered only when this controller finds no scope yet; if the
        // scope already exists, this controller reuses it and leaves closing to the listener
        // registered by whichever controller found it missing.
        if (getKoin().getScopeOrNull(scopeId) == null) {
            addLifecycleListener(object : Controller.LifecycleListener() {
                override fun postDestroy(controller: Controller) {
                    getKoin().getScopeOrNull(scopeId)?.close()
                }
            })
        }
        // The scope id and its qualifier are both the class name, so repeated lookups reach the
        // same scope for as long as it stays open.
        getKoin()
            .getOrCreateScope(scopeId, named(ViewModelSetup::class.java.name))
            .get<ViewModelSetup>()
    }

    override fun createBinding() = bindLayout(WorkspaceLayouts.UserSetup) {
        bindView<View>(WorkspaceIds.SubmitAction) {
            bindSubmitAction(this)
        }
        bindView<AvatarImageView>(WorkspaceIds.InviteLink) {
            bindInviteLink(this)
        }
        bindView<InputFieldView>(WorkspaceIds.EmailField) {
            bindEmailField(this)
        }
        bindView<InputFieldView>(WorkspaceIds.NameField) {
            bindNameField(this)
        }
        bindView<View>(WorkspaceIds.Content) {
            bindInsetsAndState(this)
        }
        // Events from the view model are routed into handleAction below.
        handleActions(viewModel.events)
    }

    override fun handleAction(action: UiAction) {
        // Besides the "invite" DataAction, only the permission dialog is handled.
        if (action is DataAction && action.data == "invite") {
            // The page sits in a pager router of its own, so the set-up screen is the top of the
            // root router (as on the workspace page). If it is not AccountSetupFragment, nothing
            // happens.
            val controller = rootRouter.backstack.last().controller
            if (controller is AccountSetupFragment) {
                controller.goToNextPage()
            }
        } else if (action is PermissionDialog) {
            super.handleAction(action)
        }
    }

    /**
     * Opens the file picker with every PickSource entry and single selection, then stores the
     * first returned uri as the user's avatar.
     */
    private fun ControllerBinder.bindSubmitAction(bind: ViewBinder<View>) {
        bind.launchWith(Dispatchers.Main) {
            val result = UploadDialog.selectFiles(
                context = context,
                sources = UploadDialog.PickSource.entries,
                allowMultiple = false
            )
            result.onSuccess { uris ->
                val uri = uris.uris.firstOrNull() ?: return@launchWith
                viewModel.setUserAvatar(uri)
            }

            // Failures other than a denied camera permission are dropped without feedback; the
            // denied case goes through handleAction, which passes PermissionDialog on to the base
            // class.
            result.exceptionOrNull()?.let {
                if (it is UploadDialog.CameraPermissionDeniedException) {
                    handleAction(PermissionDialog)
                }
            }
        }
    }

    private fun ControllerBinder.bindInviteLink(bind: ViewBinder<AvatarImageView>) {
        // Shows viewModel.userAvatar, the value that bindSubmitAction writes.
        bind.bindAvatar(viewModel.userAvatar)
    }

    private fun ControllerBinder.bindEmailField(bind: ViewBinder<InputFieldView>) {
        bind.bindText(viewModel.userName, trimText = true)
        bind.bindError(viewModel.userNameError)
        bind.view.run {
            inputLayout.setEndIconMode(TextInputLayout.END_ICON_CLEAR_TEXT)
            inputLayout.setEndIconDrawable(WorkspaceDrawables.Cross)
            // The label selects the binder's context; inside run, a bare context would resolve to
            // the view's own.
            inputLayout.setEndIconTintList(resolveColorStateList(WorkspaceColors.IconBlack, this@bindEmailField.context))
        }
    }

    private fun ControllerBinder.bindNameField(bind: ViewBinder<InputFieldView>) {
        bind.bindText(viewModel.lastName, trimText = true)
        bind.bindError(viewModel.lastNameError)
        bind.view.run {
            inputLayout.setEndIconMode(TextInputLayout.END_ICON_CLEAR_TEXT)
            inputLayout.setEndIconDrawable(WorkspaceDrawables.Cross)
            inputLayout.setEndIconTintList(resolveColorStateList(WorkspaceColors.IconBlack, this@bindNameField.context))
            // IME_ACTION_DONE makes the keyboard action finish input rather than move focus to
            // another field.
            editText.imeOptions = EditorInfo.IME_ACTION_DONE
        }
    }

    private fun ControllerBinder.bindInsetsAndState(bind: ViewBinder<View>) {
        bind.view.applyInsetter {
            type(navigationBars = true) {
                // applies the navigation bar insets to the view
                padding()
            }
        }
        // combine emits only after both flows have emitted once, then on every change;
        // whitespace-only input counts as blank, so "Ann" with "  " keeps the view disabled.
        bind.bindEnabled(combine(viewModel.userName, viewModel.lastName) { name, lastName ->
            name.isNotBlank() && lastName.isNotBlank()
        })
        bind.launchWith(Dispatchers.Main) {
            // The loading dialog is tied to the controller's context and wraps updateUser, which
            // runs inside the launched block on Dispatchers.Main.
            LoadingDialog.withLoading(context) { viewModel.updateUser() }
        }
    }
}
