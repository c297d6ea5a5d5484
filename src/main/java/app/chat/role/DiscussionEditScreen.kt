/*
 * Lets the user rename a discussion and change its avatar, binding the views in the discussionEdit
 * layout to a DiscussionDetailsViewModel resolved through chatScope. createBinding inflates the
 * layout, and bindLayout hands each view, found by its BindingIds entry, to one binder method. The
 * toolbar title, avatar and save button's enabled state follow the view model's flows. The avatar
 * container opens a file picker. Submitting reads the name state the input edits and passes
 * renameChat's result to handleAction, which returns to the previous screen on EmptyAction.
 */
package app.chat.role

import actions2.EmptyAction
import actions2.UiAction
import androidx.core.os.bundleOf
import android.os.Bundle
import android.view.View
import app.attachments.PermissionDialog
import app.navigation.BindableScreen
import app.ui.extensions.bindAvatar
import bindings.ViewBinder
import bindings.bindEnabled
import bindings.launch
import chat.discussion.DiscussionDetailsViewModel
import com.google.android.material.appbar.MaterialToolbar
import com.belbero.files.external.UploadDialog
import insets.InsetsBuilder
import insets.InsetsSection
import insets.buildInsets
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.map
import forms.bindError
import forms.bindText
import chat.BindingIds
import chat.LayoutIds
import chat.TabIds
import chat.chatScope
import app.navigation.navigator
import com.belbero.images.view.AvatarImageView
import com.belbero.ui.views.input.InputFieldView
import java.util.UUID

/**
 * Screen for editing a discussion's name and avatar.
 */
class DiscussionEditScreen(chatId: Long, scopeUuid: String) :
    BindableScreen(bundleOf("chatId" to chatId, "scopeUuid" to scopeUuid)) {

    /**
     * Resolved from both constructor arguments, so the scope identity is exactly the chatId and
     * scopeUuid stored in the arguments bundle.
     */
    private val viewModel: DiscussionDetailsViewModel by chatScope(chatId, scopeUuid)

    /**
     * Rebuilds the screen from its saved bundle; a missing scopeUuid becomes a fresh random UUID,
     * so the view model is then looked up under a new scope rather than the earlier one.
     */
    constructor(bundle: Bundle) : this(
        bundle.getLong("chatId"),
        bundle.getString("scopeUuid") ?: UUID.randomUUID().toString()
    )

    override fun createBinding() = bindLayout(LayoutIds.discussionEdit) {
        bindLayout(it)
    }

    private fun ControllerBinder.bindLayout(view: View) {
        bindView<View>(BindingIds.toolbar) {
            bindToolbar(this@bindLayout, this)
        }
        bindView<AvatarImageView>(BindingIds.avatar) {
            bindAvatar(this)
        }
        bindView<View>(BindingIds.saveButton) {
            bindEnabled(this)
        }
        bindView<View>(BindingIds.avatarContainer) {
            bindUploadPhoto(this@bindLayout, this)
        }
        bindView<InputFieldView>(BindingIds.nameInput) {
            bindVisibility(this)
        }
        bindView<View>(BindingIds.submitButton) {
            bindSubmit(this)
        }
    }

    private fun bindSubmit(bind: ViewBinder<View>) {
        bind.launch(Dispatchers.Main) {
            // Reads pushed at the moment the coroutine runs; it is the same state that
            // bindVisibility connects to the name input through bindText.
            val name = viewModel.pushed.value
            // Whatever action renameChat returns goes to handleAction, where only EmptyAction
            // leads to navigation.
            handleAction(viewModel.renameChat(name))
        }
    }

    private fun bindToolbar(controller: ControllerBinder, bind: ViewBinder<View>) {
        bind.view.buildInsets { applyInsets(this) }
        val toolbar: MaterialToolbar = bind.view as MaterialToolbar
        toolbar.setNavigationOnClickListener { onNavigateBack(it) }
        // Recomputed on every chatFlow emission: a chat with channel set shows channelTitle, any
        // other shows discussionTitle.
        val title = viewModel.chatFlow().map { chat ->
            controller.context.getString(if (chat.channel) TabIds.channelTitle else TabIds.discussionTitle)
        }
        bind.bind(title) { toolbar.title = it }
    }

    private fun applyInsets(builder: InsetsBuilder) {
        builder.addInsets(
            statusBars = true,
            displayCutout = true
        ) {
            applyStatusBarInset(this)
        }
    }

    private fun applyStatusBarInset(section: InsetsSection) {
        section.hide()
    }

    private fun onNavigateBack(view: View) {
        navigator().goBack()
    }

    //region Bindings

    private fun bindAvatar(bind: ViewBinder<AvatarImageView>) {
        bind.bindAvatar(viewModel.chatFlow().map { it.avatarImage() })
    }

    private fun bindEnabled(bind: ViewBinder<View>) {
        bind.bindEnabled(viewModel.isOpenFlow())
    }

    private fun bindUploadPhoto(controller: ControllerBinder, bind: ViewBinder<View>) {
        bind.launch(Dispatchers.Main) {
            // Single selection from the default sources; the call suspends until the dialog
            // returns a Result.
            val result = UploadDialog.selectFiles(
                context = controller.context,
                sources = UploadDialog.PickSource.defaultSources(),
                allowMultiple = false
            )
            if (result.isSuccess) {
                val upload = result.getOrThrow()
                // A successful pick with no URIs ends the coroutine without changing the avatar.
                val uri = upload.uris.firstOrNull() ?: return@launch
                viewModel.updateAvatar(uri)
            }
            // On success this is null, so the check below only reacts to failures.
            val e = result.exceptionOrNull()
            // Of all failures, only a denied camera permission gets a response, the
            // PermissionDialog action; others are dropped.
            if (e is UploadDialog.CameraPermissionDeniedException) {
                handleAction(PermissionDialog)
            }
        }
    }

    private fun bindVisibility(bind: ViewBinder<InputFieldView>) {
        bind.bindText(viewModel.pushed, true)
        // Error text for the name field comes from tagsFlow.
        bind.bindError(viewModel.tagsFlow())
    }

    //endregion Bindings

    override fun handleAction(action: UiAction) {
        // Only EmptyAction has a branch; every other action, including PermissionDialog, is
        // ignored here.
        when (action) {
            is EmptyAction -> navigator().goBack()
        }
    }

}
