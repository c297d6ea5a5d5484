/*
 * Drives a RecyclerView of accounts and workspaces, turning item clicks and popup-menu choices
 * into navigation callbacks, dialogs and logouts. bind sets up the list and connects a click hook
 * per item type to a handler, and each handler does its work in a coroutine on the supplied scope.
 * Before a workspace is selected, added or the user logs out, fetchChatInfo looks up an ongoing
 * call. For select and add, a found call must be confirmed in a dialog that suspends the coroutine
 * until answered. An unsupported account email diverts to an explanatory dialog instead of
 * navigating.
 */
package workspaces

import android.content.Context
import android.text.SpannableStringBuilder
import android.text.SpannedString
import android.text.method.LinkMovementMethod
import android.view.Gravity
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.PopupMenu
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.dialogs.LoadingDialog.withLoading
import app.listcontroller.ListItemDecoration
import app.phone.NoUnderlineUrlSpan
import app.listcontroller.DecoratedItem
import com.mikepenz.fastadapter.FastAdapter
import bindings.ViewBinder
import chats.ChatInfo
import chats.ChatRepository2
import co.quateto.items.common.TextButtonItem
import com.belbero.model.account.Account
import com.belbero.model.account.Workspace
import com.belbero.workspaces.item.AccountItem
import com.belbero.workspaces.item.NewWorkspaceItem
import com.belbero.workspaces.item.WorkspaceItem
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import ui.view.addMenuItem
import ui.view.resolveColor
import ui.view.resolveColorStateList
import workspaces.dialog.showLogoutDialog
import account.AccountAction

/**
 * onName receives an account id and a workspace profile id, onSelect and onAccount a single id,
 * and pop defaults to doing nothing.
 */
internal class WorkspacesComponent(
    private val scope: CoroutineScope,
    private val viewModel: WorkspacesViewModel,
    private val activeCallHelper: ChatRepository2,
    private val onAccount: (Long) -> Unit,
    private val onName: (Long, Long) -> Unit,
    private val onSelect: (Long) -> Unit,
    private val pop: () -> Unit = {},
) {
    // onAddNew is not stored in a field, so every handler that may add a workspace receives it as
    // a parameter from the hooks set up here.
    fun bind(binder: ViewBinder<RecyclerView>, onAddNew: (Long) -> Unit) {
        val view = binder.view
        val context = view.context

        // With no item animator, list changes appear at once without the default RecyclerView
        // animations.
        view.itemAnimator = null
        view.layoutManager = LinearLayoutManager(context)
        view.addItemDecoration(
            ListItemDecoration(
                view.context,
                resolveColor(R.color.divider, view.context),
            ),
        )

        view.adapter = FastAdapter<DecoratedItem<*>>().apply {
            viewModel.workspaceNavigator.attach(binder.view, this)
            addEventHook(AccountItem.createClickHook { item, view -> onAccountItemClick(item, view, binder, onAddNew) })
            addEventHook(WorkspaceItem.createClickHandler { onWorkspaceItemClick(it, binder) })
            addEventHook(NewWorkspaceItem.createClickHook { onNewWorkspaceItemClick(it, binder, onAddNew) })
            addEventHook(TextButtonItem.createOnClickBehavior { onTextButtonClick(it, binder, onAddNew) })
        }
    }

    // Turns the callback-based dialog into a suspending call by completing a CompletableDeferred
    // from the button and cancel listeners. It returns true only after sync has finished, and
    // false on No or cancel.
    private suspend fun showActiveCallDialog(context: Context, activeCall: ChatInfo): Boolean {
        val deferred = CompletableDeferred<Boolean>()
        MaterialAlertDialogBuilder(context)
            .setTitle(R.string.title)
            .setMessage(context.getString(R.string.message, activeCall.chatName))
            .setPositiveButton(R.string.yes) { _, _ ->
                scope.launch {
                    activeCallHelper.sync()
                    deferred.complete(true)
                }
            }
            .setNegativeButton(R.string.no) { _, _ ->
                deferred.complete(false)
            }
            .setOnCancelListener {
                // Cancelling with back or an outside tap also resolves to false, so the coroutine
                // awaiting the dialog does not stay suspended.
                if (!deferred.isCompleted) deferred.complete(false)
            }
            .show()
        return deferred.await()
    }

    // Checks run in a fixed order: active call confirmation, then unsupported email, then
    // workspace limit, and only if all pass is onAddNew called with the account id. For example,
    // an account at its limit with an ongoing call first shows the call dialog and, if confirmed,
    // then the email info dialog.
    private fun addNewWorkspace(context: Context, account: Account, onAddNew: (Long) -> Unit) {
        scope.launch {
            val activeCall = activeCallHelper.fetchChatInfo()
            if (activeCall != null) {
                if (!showActiveCallDialog(context, activeCall)) {
                    return@launch
                }
            }
            if (account.hasUnsupportedEmail()) {
                unsupportedEmailDialog(context, account)
            } else if (account.isAtWorkspacesLimit()) {
                showEmailInfoDialog(context)
            } else {
                onAddNew(account.id)
            }
        }
    }

    private fun onAccountItemClick(
        item: AccountItem,
        view: View,
        binder: ViewBinder<RecyclerView>,
        onAddNew: (Long) -> Unit,
    ) {
        showAccountMenu(binder.view.context, view, item.account, onAddNew)
    }

    private fun onWorkspaceItemClick(item: WorkspaceItem, binder: ViewBinder<RecyclerView>) {
        selectWorkspace(binder.view.context, item.workspace, item.account)
    }

    private fun onNewWorkspaceItemClick(
        item: NewWorkspaceItem,
        binder: ViewBinder<RecyclerView>,
        onAddNew: (Long) -> Unit,
    ) {
        addNewWorkspace(binder.view.context, item.account, onAddNew)
    }

    private fun onTextButtonClick(
        item: TextButtonItem,
        binder: ViewBinder<RecyclerView>,
        onAddNew: (Long) -> Unit,
    ) {
        // The cast throws ClassCastException if a TextButtonItem carries an identifier that is not
        // an AccountAction.
        when (item.buttonId as AccountAction) {
            AccountAction.ADD_NEW -> {
                scope.launch {
                    val activeCall = activeCallHelper.fetchChatInfo()
                    if (activeCall != null) {
                        if (!showActiveCallDialog(binder.view.context, activeCall)) {
                            return@launch
                        }
                    }
                    // Unlike addNewWorkspace, this path passes -1L instead of an account id and
                    // skips the unsupported-email and limit checks.
                    onAddNew(-1L)
                }
            }

            AccountAction.LOGOUT -> {
                launchLogoutAction(binder)
            }
        }
    }

    // Same call-confirmation gate as adding. An unsupported email shows its dialog, an unnamed
    // workspace opens naming with account and profile ids, and otherwise onSelect runs only if the
    // workspace is not already current. So confirming the call dialog on the current workspace
    // syncs but navigates nowhere.
    private fun selectWorkspace(context: Context, workspace: Workspace, account: Account) {
        scope.launch {
            val activeCall = activeCallHelper.fetchChatInfo()
            if (activeCall != null) {
                if (!showActiveCallDialog(context, activeCall)) {
                    return@launch
                }
            }
            if (account.hasUnsupportedEmail()) {
                unsupportedEmailDialog(context, account)
            } else if (workspace.hasUnsetName()) {
                onName(account.id, workspace.profile.id)
            } else {
                if (!viewModel.isCurrentWorkspace(workspace)) {
                    onSelect(workspace.profile.id)
                }
            }
        }
    }

    // The screen is popped before the view model selects the account's first workspace. first()
    // throws NoSuchElementException if the account has no workspaces.
    private fun onUnsupportedEmailConfirmed(account: Account) {
        pop()
        viewModel.selectAccount(
            account.workspaces.first().profile.id,
        )
    }

    private fun showEmailInfoDialog(context: Context) {
        val builder = MaterialAlertDialogBuilder(context).setTitle(R.string.email_info_title)
        val spannable = SpannableStringBuilder().apply {
            append(context.getString(R.string.email_info_text))
            val linkText = context.getString(R.string.email_info_link)
            val url = context.getString(R.string.email_info_url)
            // The link string must occur inside the message string, and the span covers its first
            // occurrence.
            val start = indexOf(linkText)
            setSpan(NoUnderlineUrlSpan(url), start, start + linkText.length, 0)
        }
        builder
            .setMessage(SpannedString(spannable))
            .setNegativeButton(R.string.cancel) { _, _ -> }
            .show()
            .findViewById<TextView>(android.R.id.message)?.apply {
                // The message TextView exists only after show(), and without LinkMovementMethod
                // the URL span would not respond to taps.
                movementMethod = LinkMovementMethod.getInstance()
            }
    }

    // The knowledge-base URL is fetched before the dialog is built. OK hands control to
    // onUnsupportedEmailConfirmed, while Cancel only closes the dialog.
    suspend fun unsupportedEmailDialog(
        context: Context,
        account: Account,
    ) {
        val url = viewModel.knowledgeBaseUrl().orEmpty()
        val builder = MaterialAlertDialogBuilder(context).setTitle(R.string.unsupported_email_title)
        val spannable = SpannableStringBuilder().apply {
            append(context.getString(R.string.unsupported_email_text))
            append(" ")
            // The link text is appended after a space with its URL span attached in the same call,
            // so only that trailing text is clickable.
            append(
                context.getString(R.string.unsupported_email_link),
                NoUnderlineUrlSpan(url),
                0,
            )
        }
        builder
            .setMessage(SpannedString(spannable))
            .setPositiveButton(R.string.ok) { _, _ -> onUnsupportedEmailConfirmed(account) }
            .setNegativeButton(R.string.cancel) { _, _ -> }
            .show()
            .findViewById<TextView>(android.R.id.message)?.apply {
                movementMethod = LinkMovementMethod.getInstance()
            }
    }

    // The popup is anchored to the clicked view at end and bottom with icons forced visible.
    // Non-SSO accounts get add, edit and actions entries in that order, while SSO accounts get
    // only actions.
    private fun showAccountMenu(context: Context, view: View, account: Account, onAddNew: (Long) -> Unit) {
        val popup = PopupMenu(context, view, Gravity.END or Gravity.BOTTOM)
        popup.apply {
            setForceShowIcon(true)
            if (!account.sso) {
                menu.addMenuItem(
                    itemId = R.id.add_new,
                    titleRes = R.string.add_new,
                    iconRes = R.drawable.ic_add,
                    iconTint = resolveColorStateList(R.color.menu_icon, context),
                ) { onAddNewMenuItem(popup, context, account, onAddNew, it) }
                menu.addMenuItem(
                    itemId = R.id.edit,
                    titleRes = R.string.edit,
                    iconRes = R.drawable.ic_edit,
                    iconTint = resolveColorStateList(R.color.menu_icon, context),
                ) { onEditMenuItem(popup, account, it) }
            }
            menu.addMenuItem(
                itemId = R.id.actions,
                titleRes = R.string.actions,
                iconRes = R.drawable.ic_more,
                iconTint = resolveColorStateList(R.color.menu_icon, context),
            ) { onAccountActionsMenuItem(popup, context, account, it) }
            show()
        }
    }

    private fun onAddNewMenuItem(
        popup: PopupMenu,
        context: Context,
        account: Account,
        onAddNew: (Long) -> Unit,
        it: MenuItem,
    ) {
        // The popup is closed before the add flow starts, so it is gone when the call or email
        // dialogs appear.
        popup.dismiss()
        addNewWorkspace(context, account, onAddNew)
    }

    private fun onEditMenuItem(
        popup: PopupMenu,
        account: Account,
        it: MenuItem,
    ) {
        popup.dismiss()
        onAccount(account.id)
    }

    private fun onAccountActionsMenuItem(
        popup: PopupMenu,
        context: Context,
        account: Account,
        it: MenuItem,
    ) {
        popup.dismiss()
        // The active call is looked up first so the logout dialog can take it into account.
        // Confirming there runs launchAccountActions for this account.
        scope.launch {
            val activeCall = activeCallHelper.fetchChatInfo()
            showLogoutDialog(context, account, activeCall) { launchAccountActions(context, account) }
        }
    }

    // The call state is synced before logout, and the logout of this one account runs inside a
    // loading indicator.
    private fun launchAccountActions(context: Context, account: Account) {
        scope.launch {
            activeCallHelper.sync()
            withLoading(context) {
                viewModel.logout(account)
            }
        }
    }

    // Same flow as the per-account actions, but null is passed as the account to both the dialog
    // and viewModel.logout.
    private fun launchLogoutAction(binder: ViewBinder<RecyclerView>) {
        scope.launch {
            val activeCall = activeCallHelper.fetchChatInfo()
            showLogoutDialog(binder.view.context, null, activeCall) {
                scope.launch {
                    activeCallHelper.sync()
                    withLoading(binder.view.context) {
                        viewModel.logout(null)
                    }
                }
            }
        }
    }
}
