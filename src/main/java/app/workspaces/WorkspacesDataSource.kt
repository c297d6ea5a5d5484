package app.workspaces

import account.AccountAction
import co.quateto.items.common.HeaderItem
import co.quateto.items.common.TextButtonItem
import com.belbero.model.account.Account
import com.belbero.model.account.Workspace
import com.belbero.repository.account.AccountDataStore
import com.belbero.repository.account.AccountRepository
import com.belbero.workspaces.item.AccountItem
import com.belbero.workspaces.item.NewWorkspaceItem
import com.belbero.workspaces.item.ToolbarItem
import com.belbero.workspaces.item.WorkspaceItem
import datapoint.Result
import datapoint.Result.Error
import datapoint.Result.Loading
import datapoint.Result.Success
import app.listcontroller2.SimpleDataSource
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Job
import app.listcontroller.Decorated
import app.listcontroller.DecoratedItem
import app.listcontroller.Decorations
import listcontroller.ItemAdapter
import app.listcontroller.ItemsDataSource
import org.koin.core.component.inject
import app.store.IdTokenStore

class WorkspacesDataSource(
    private val showToolbar: Boolean,
    parentJob: Job
) : SimpleDataSource<Account, Workspace>(
    supportDiff = true,
    coroutineContext = parentJob
) {

    private val profileService: IdTokenStore by inject()
    private val accountRepository: AccountDataStore by inject()
    private val workspacesRepository: AccountRepository by inject()

    // Completed as soon as the first non-empty list of accounts is built.
    val refreshChannel = CompletableDeferred<Unit>()

    fun remove(account: Account): Job {
        return updateItems {
            // Rows match by id, so a changed Account instance with the same id is still removed,
            // and render() rebuilds the list.
            mutableItems.removeAll { it.id == account.id }
            render()
        }
    }

    override suspend fun ItemsDataSource.Scope<DecoratedItem<*>, ItemAdapter<DecoratedItem<*>>>.buildItems(
        items: List<Account>
    ): List<DecoratedItem<*>> {
        // An empty list leaves refreshChannel pending, so anything awaiting it keeps waiting until
        // some account exists.
        if (items.isNotEmpty() && !refreshChannel.isCompleted) {
            refreshChannel.complete(Unit)
        }
        return ArrayList<DecoratedItem<*>>().apply {
            if (showToolbar) {
                add(ToolbarItem(title = WorkspacesRes.TOOLBAR_TITLE))
            }
            // The first account skips its top divider only under the toolbar, which already sits
            // directly above it.
            items.forEachIndexed { index, account ->
                add(
                    AccountItem(
                        account,
                        Decorations(topDivider = !showToolbar || index != 0)
                    )
                )
                val workspaceItems = account.workspaces.map {
                    WorkspaceItem(
                        account = account,
                        workspace = it,
                        currentWorkspace = it.profile.id == profileService.firstValue().id,
                        decorations = Decorations(
                            insetDivider = true,
                            dividerInset = 72f
                        )
                    )
                }
                addAll(workspaceItems)
                // The placeholder appears only for an account without workspaces, so the group
                // still ends in a row that can close the section.
                if (account.workspaces.isEmpty()) {
                    add(
                        NewWorkspaceItem(
                            account, decorations = Decorations(
                                bottomDivider = true,
                                space = 8f
                            )
                        )
                    )
                }
                // The last item of each account group closes the section.
                (lastOrNull() as? Decorated)?.run {
                    // Clearing first drops the 72f inset divider a workspace row carries, so the
                    // closing row keeps only the bottom divider and 8f space.
                    clearDecorations()
                    decorate(Decorations(bottomDivider = true, space = 8f))
                }
            }

            add(
                HeaderItem(
                    title = WorkspacesRes.HEADER_TITLE,
                    decorations = Decorations(topDivider = true)
                )
            )
            add(
                TextButtonItem(
                    action = AccountAction.ADD_NEW,
                    title = WorkspacesRes.ADD_NEW_ICON,
                    color = WorkspacesColors.ADD_NEW,
                    decorations = Decorations(insetDivider = true, dividerInset = 56f)
                )
            )
            add(
                TextButtonItem(
                    action = AccountAction.LOGOUT,
                    title = with(accountRepository.accounts()
                        .sumOf { it.workspaces.size }) {
                        if (this > 1) WorkspacesRes.LOGOUT_TITLE_MULTIPLE else WorkspacesRes.LOGOUT_TITLE_SINGLE
                    },
                    color = WorkspacesColors.LOGOUT,
                    decorations = Decorations(bottomDivider = true, space = 8f)
                )
            )
        }
    }

    override suspend fun fetchData(items: List<Account>): Result<List<Workspace>> {
        // Blank messages become null in every branch, and each result is unwrapped to its inner
        // data list.
        return when (val result = workspacesRepository.updateWorkspaces()) {
            is Success -> Success(
                data = result.value.data,
                code = result.code,
                message = result.message?.takeIf(String::isNotBlank)
            )
            is Error -> Error(
                error = result.error,
                data = result.data?.data,
                apiErrors = result.apiErrors,
                code = result.code,
                message = result.message?.takeIf(String::isNotBlank)
            )
            is Loading -> Loading(data = result.data?.data)
        }
    }

    override suspend fun loadLocalItems(): List<Account> {
        return accountRepository.localAccounts()
    }

}
