/*
 * Builds a setup screen where the user picks a company avatar, enters a company name, chooses a
 * company size and creates a workspace. Each view in the layout is bound to a flow or call on a
 * view model that is resolved lazily from a shared Koin scope, so views show its state and feed
 * input back to it. Events emitted by the view model pass through handleAction, which can advance
 * an enclosing account setup page, show toasts or forward permission dialogs to the base class.
 */
package app.usersetup

import app.accountsetup.AccountSetupFragment
import app.accountsetup.ViewModelSetup
import actions2.DataAction
import actions2.ToastAction
import actions2.UiAction
import android.text.InputType
import android.view.inputmethod.EditorInfo
import app.attachments.PermissionDialog
import bindings.bindEnabled
import bindings.bindText
import bindings.bindVisibility
import bindings.launchWith
import com.bluelinelabs.conductor.Controller
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputLayout
import com.belbero.files.external.UploadDialog
import com.belbero.ui.views.input.InputFieldView
import dev.chrisbanes.insetter.applyInsetter
import app.dialogs.LoadingDialog
import app.ui.extensions.bindAvatar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.map
import app.navigation.BindableScreen
import app.navigation.pushController
import org.koin.core.qualifier.named
import app.invite.picker.CompanySizeFragment
import forms.bindError
import forms.bindText
import app.ui.touch.TapActionTouchListener
import ui.view.resolveColorStateList
import app.workspaces.AttachTaskResult
import app.workspaces.Colors
import app.workspaces.Icons
import app.workspaces.Layouts
import app.workspaces.ViewIdRes
import app.navigation.rootRouter
import com.belbero.images.view.AvatarImageView
import android.view.View

class WorkspaceSetupScreen : BindableScreen() {

    // Resolved from a Koin scope named after the view model class; the scope is closed through a lifecycle listener
    private val viewModel: ViewModelSetup by run {
        // Id and qualifier are the same class name, so every screen resolving this view model
        // joins one scope while it stays open.
        val scopeId = ViewModelSetup::class.java.name
        val scopeQualifier = named(ViewModelSetup::class.java.name)
        lazy(LazyThreadSafetyMode.NONE) {
            // The destroy listener is added only by the screen that finds no scope, so that screen
            // is the one that closes the scope.
            if (getKoin().getScopeOrNull(scopeId) == null) {
                addLifecycleListener(object : Controller.LifecycleListener() {
                    override fun postDestroy(controller: Controller) {
                        getKoin().getScopeOrNull(scopeId)?.close()
                    }
                })
            }
            // With LazyThreadSafetyMode.NONE there is no locking, so the first access must come
            // from a single thread.
            getKoin().getOrCreateScope(scopeId, scopeQualifier).get<ViewModelSetup>(ViewModelSetup::class, null, null)
        }
    }

    override fun createBinding() = bindLayout(Layouts.workspaceSetup) {
        bind<View>(AttachTaskResult.uploadButton) {
            launchWith(Dispatchers.Main) {
                val result = UploadDialog.selectFiles(
                    context = context,
                    sources = UploadDialog.PickSource.defaultSources(),
                    allowMultiple = false
                )
                result.onSuccess { files ->
                    val uri = files.uris.firstOrNull() ?: return@launchWith
                    viewModel.setCompanyAvatar(uri)
                }
                // Only a denied camera permission gets a response; any other failure matches no
                // branch and is dropped.
                result.onFailure { error ->
                    when (error) {
                        is UploadDialog.CameraPermissionDeniedException -> {
                            // This goes through this screen's handleAction, which hands
                            // PermissionDialog on to the base class.
                            handleAction(PermissionDialog)
                        }
                    }
                }
            }
        }
        bind<AvatarImageView>(AttachTaskResult.imagePicker) {
            bindAvatar(viewModel.companyAvatar)
        }
        bind<View>(AttachTaskResult.imageVisibility) {
            // The visibility depends only on whether the current avatar has a uri.
            bindVisibility(viewModel.companyAvatar) { image ->
                image.uri == null
            }
        }
        bind<InputFieldView>(AttachTaskResult.textField) {
            bindText(viewModel.companyName, true)
            bindError(viewModel.companyNameError)
            view.inputLayout.endIconMode = TextInputLayout.END_ICON_CLEAR_TEXT
            view.inputLayout.setEndIconDrawable(Icons.clearIcon)
            view.inputLayout.setEndIconTintList(resolveColorStateList(
                Colors.iconTint,
                context
            ))
            view.editText.imeOptions = EditorInfo.IME_ACTION_DONE
        }
        bind<InputFieldView>(AttachTaskResult.pickerField) {
            view.inputLayout.endIconMode = TextInputLayout.END_ICON_CUSTOM
            view.inputLayout.setEndIconDrawable(Icons.pickerIcon)
            view.inputLayout.setEndIconTintList(resolveColorStateList(
                Colors.iconTint,
                context
            ))
            // Each emitted size is turned into text by reading its title as a string resource.
            bind(
                viewModel.companySize.map {
                    context.getString(it.title)
                }
            ) { view.editText.setText(it) }
            // TYPE_NULL keeps the keyboard closed, so the field text changes only through
            // companySize.
            view.editText.inputType = InputType.TYPE_NULL
            view.editText.setOnTouchListener(TapActionTouchListener {
                // The size picker is pushed onto the root router, not onto this screen's own
                // router.
                rootRouter.pushController(CompanySizeFragment())
            })
        }
        bind<MaterialButton>(AttachTaskResult.companyField) {
            view.applyInsetter {
                type(false, true, false, false, false, false, false, false) {
                    padding()
                }
            }
            // Blank names such as "" or "   " disable the button; any non-whitespace character
            // enables it.
            bindEnabled(viewModel.companyName.map { name -> name.isNotBlank() })
            // The label shows whether a company already exists on the view model (null means
            // none).
            bindText(viewModel.company.map { company ->
                if (company == null) context.getString(ViewIdRes.labelWithoutCompany)
                else context.getString(ViewIdRes.labelWithCompany)
            })
            launchWith(Dispatchers.Main) {
                // The loading dialog stays up while createWorkspace is suspended.
                LoadingDialog.withLoading(context) { viewModel.createWorkspace() }
            }
        }
        // View model events arrive here and are dispatched by handleAction below.
        handleActions(viewModel.events)
    }

    override fun handleAction(action: UiAction) {
        when (action) {
            is DataAction -> {
                // Only the "user" payload is acted on; other data values are ignored.
                when (action.data) {
                    "user" -> {
                        // This expects the root backstack to be non-empty, since last() throws on
                        // an empty list.
                        val controller = rootRouter.backstack.last().controller
                        // Nothing happens unless the top root controller is the account setup
                        // page.
                        if (controller is AccountSetupFragment) {
                            controller.goToNextPage()
                        }
                    }
                }
            }
            is ToastAction -> {
                action.show2(view)
            }
            is PermissionDialog -> super.handleAction(action)
        }
    }
}
