/*
 * Feeds a list screen with signed-in accounts and their workspaces. SimpleDataSource is created
 * with local data enabled. loadLocalItems supplies the stored accounts, and loadRemoteItems
 * refreshes them through the account repository. computeDiff turns each account list into
 * decorated rows. The rows are an optional toolbar, one account row per account followed by its
 * workspaces or a new-workspace placeholder, then a header with add and logout buttons.
 * refreshChannel lets callers wait until the first non-empty list arrives. remove edits the
 * rendered items directly.
 */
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
import app.listcontroller.ItemAdapter
import app.listcontroller.ItemsDataSource
import org.koin.core.component.inject
import app.store.IdTokenStore

/**
 * showToolbar decides whether a toolbar row leads the list, and it also changes the first account
 * row's shadow. parentJob ties this source's work to its owner's lifetime.
 */
class WorkspacesDataSource(
    private val showToolbar: Boolean,
    parentJob: Job
) : SimpleDataSource<Account>(
    useLocalData = true,
    parentJob = parentJob
) {

    /**
     * Koin-injected. Its current value's id marks which workspace row is selected.
     */
    private val profileService: IdTokenStore by inject()
    /**
     * Stored accounts, used for the local load and for counting workspaces in the logout label.
     */
    private val accountRepository: AccountDataStore by inject()
    private val workspacesRepository: AccountRepository by inject()

    // Completed as soon as the first non-empty list of accounts is built.
    val refreshChannel = CompletableDeferred<Unit>()

    /**
     * Drops every rendered item whose id equals the account's id and re-renders, without
     * reloading. The returned Job lets the caller wait for the update.
     */
    fun remove(account: Account): Job {
        return launchJob { scope ->
            mutableItems.removeAll { it.id == account.id }
            scope.render()
        }
    }

    override suspend fun ItemsDataSource.Scope<DecoratedItem<*>, ItemAdapter<DecoratedItem<*>>>.computeDiff(
        items: List<Account>
    ): List<DecoratedItem<*>> {
        // An empty list never completes the deferred. The isCompleted check keeps later builds
        // from completing it again.
        if (items.isNotEmpty() && !refreshChannel.isCompleted) {
            refreshChannel.complete(Unit)
        }
        return ArrayList<DecoratedItem<*>>().apply {
            if (showToolbar) {
                add(ToolbarItem(titleRes = WorkspacesRes.TOOLBAR_TITLE))
            }
            // topShadow is false only for the first account when the toolbar is shown, since the
            // toolbar sits directly above it. With a toolbar, index 0 gets no shadow and index 1
            // gets one. Without a toolbar, every account row gets one.
            items.forEachIndexed { index, account ->
                add(
                    AccountItem(
                        account,
                        Decorations(topShadow = !showToolbar || index != 0)
                    )
                )
                // A workspace is selected when its profile id equals the current id-token store
                // value's id. The store is read once per workspace.
                val workspaceItems = account.workspaces.map {
                    WorkspaceItem(
                        account = account,
                        workspace = it,
                        selected = it.profile.id == profileService.firstValue().id,
                        decorations = Decorations(
                            divider = true,
                            dividerLeftOffsetDp = 72f
                        )
                    )
                }
                addAll(workspaceItems)
                // An account with no workspaces gets a placeholder row so its group is never just
                // the account row.
                if (account.workspaces.isEmpty()) {
                    add(
                        NewWorkspaceItem(
                            account, decorations = Decorations(
                                bottomShadow = true,
                                bottomOffsetsDp = 8f
                            )
                        )
                    )
                }
                // The last item of each account group closes the section.
                (lastOrNull() as? Decorated)?.run {
                    // This replaces the whole Decorations object, so the last workspace row also
                    // loses its divider.
                    decorations = Decorations(bottomShadow = true, bottomOffsetsDp = 8f)
                }
            }

            // Footer section after all account groups: a header, then the add and logout buttons.
            add(
                HeaderItem(
                    titleRes = WorkspacesRes.HEADER_TITLE,
                    decorations = Decorations(topShadow = true)
                )
            )
            add(
                TextButtonItem(
                    id = AccountAction.ADD_NEW,
                    textRes = WorkspacesRes.ADD_NEW_ICON,
                    decorations = Decorations(divider = true, dividerLeftOffsetDp = 56f)
                )
            )
            // The label counts workspaces across stored accounts, not the items passed in.
            // Accounts with 1 and 2 workspaces give 3, which picks the plural title. A total of 0
            // or 1 picks the singular.
            add(
                TextButtonItem(
                    id = AccountAction.LOGOUT,
                    textRes = with(accountRepository.firstValue()
                        .sumOf { it.workspaces.size }) {
                        if (this > 1) WorkspacesRes.LOGOUT_TITLE_MULTIPLE else WorkspacesRes.LOGOUT_TITLE_SINGLE
                    },
                    decorations = Decorations(bottomShadow = true, bottomOffsetsDp = 8f)
                )
            )
        }
    }

    /**
     * Unwraps the repository payload's data into the account list. Blank messages become null, and
     * error or loading results keep any partial data.
     */
    override suspend fun loadRemoteItems(items: List<DecoratedItem<*>>): Result<List<Account>> {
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

    /**
     * Stored accounts, rendered before the remote refresh completes.
     */
    override suspend fun loadLocalItems(): List<Account> {
        return accountRepository.firstValue()
    }

}
