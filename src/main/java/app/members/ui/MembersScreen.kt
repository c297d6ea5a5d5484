package app.members.ui

import android.os.Bundle
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.calculateEndPadding
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import app.compose.utils.IconButton
import app.listcontroller2.SimpleFlowDataSource
import loaders.chat.UserTask
import app.navigation.ComposableScreen
import app.navigation.push
import ui.components.paging.PagingList
import app.ui.components.paging.collectAsPagingState
import app.ui.designsystem.EmptyOrErrorState
import app.ui.designsystem.EndIcons
import app.ui.designsystem.SearchToolbar
import app.ui.text.Text
import app.ui.theme.toolbarShadow
import app.users.UserScreen

abstract class MembersScreen(args: Bundle): ComposableScreen(args) {

    /**
     * When false, the search field shows no end icons.
     */
    open val searchEnabled = true

    @Composable
    abstract fun title(): String

    @Composable
    abstract fun subtitle(): String

    /**
     * Called on each recomposition and inside callbacks, so it should return the same instance
     * every time. Otherwise queries and refreshes reach a source other than the one being
     * collected.
     */
    abstract fun viewModel(): SimpleFlowDataSource<UserTask, *>

    @Composable
    override fun Content() {
        val pagingState by viewModel().pagingState.collectAsPagingState()
        // A null query means no search is active. The empty-state message then shows an empty
        // string.
        val query by viewModel().queryState.collectAsState()

        Scaffold(
            topBar = {
                SearchToolbar(
                    query = query,
                    onQueryChange = { viewModel().query(it) },
                    title = { Text(title(), maxLines = 1, overflow = TextOverflow.Ellipsis) },
                    subtitle = { Text(subtitle(), maxLines = 1, overflow = TextOverflow.Ellipsis) },
                    back = { q ->
                        IconButton(R.drawable.ic_arrow_back, {
                            // An open search is closed first, the screen only when no search is active
                            if (q == null) navigator.pop()
                            else viewModel().query(null)
                        }, tint = MaterialTheme.colorScheme.onSurface)
                    },
                    field = { q ->
                        if (searchEnabled) EndIcons(q, viewModel()::query)
                    },
                    modifier = Modifier.toolbarShadow()
                )
            }
        ) {
            // Set to true by the pull itself and cleared by the effect below once the paging state
            // reports no refresh.
            var refreshing by remember { mutableStateOf(false) }
            // The pull indicator stays only while the list is still refreshing
            LaunchedEffect(pagingState) {
                // This only ever clears the flag, so the indicator shows for a pull, not for a
                // refresh started by reload or a query change. Once the state stops refreshing, it
                // stays off until the next pull.
                refreshing = refreshing && pagingState.isRefreshing
            }
            // Bottom inset is left out here and given to the list as content padding, so items
            // scroll under the bottom bar.
            PullToRefreshBox(
                isRefreshing = refreshing,
                onRefresh = {
                    viewModel().refresh()
                    refreshing = true
                },
                modifier = Modifier.padding(
                    start = it.calculateStartPadding(LocalLayoutDirection.current),
                    top = it.calculateTopPadding(),
                    end = it.calculateEndPadding(LocalLayoutDirection.current)
                )
            ) {
                // Keys must be unique in a lazy list, so a userId appearing twice in the paged
                // users fails at runtime.
                PagingList(pagingState, onClick = { viewModel().select(it) },
                    emptyState = {
                        EmptyOrErrorState(
                            title = R.string.members_empty_title,
                            message = stringResource(R.string.members_search_empty, query ?: "")
                        )
                    },
                    onEmptyAction = { viewModel().reload() },
                    contentPadding = PaddingValues(bottom = it.calculateBottomPadding())) { users ->
                    itemsIndexed(users, key = { _, item -> item.userId }) { idx, item ->
                        UserItem(
                            item, selected = idx == users.lastIndex,
                            modifier = Modifier
                                .animateItem()
                                .clickable { push(UserScreen(item.userId)) }
                        )
                    }
                }
            }
        }
    }

}
