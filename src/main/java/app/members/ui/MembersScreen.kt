/*
 * Shows a searchable, paged list of users that subclasses adapt by supplying a title, a subtitle
 * and the data source. The query flows from the data source into the toolbar, and toolbar edits go
 * back through setQuery, so the source owns the search text. A pull-to-refresh calls close() on
 * the source and keeps the indicator up until a later paging state reports it is no longer
 * refreshing. Tapping a row pushes a user screen for that row's userId.
 */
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
import app.navigation.navigator
import app.navigation.pushController
import ui.components.paging.PagingList
import paging.collectAsPagingState
import app.ui.designsystem.DefaultSearchToolbarEndIcons
import app.ui.designsystem.renderEmptyState
import app.ui.designsystem.SearchToolbar
import app.ui.compose.LoadingText
import members.ui.UserItem
import ui.theme.subtleShadow
import user.preview.UserScreen

abstract class MembersScreen(args: Bundle): ComposableScreen(args) {

    /**
     * When a subclass sets this to false, the toolbar gets no end search icons; the back button
     * still clears a query if one is set.
     */
    open val searchEnabled = true

    @Composable
    abstract fun title(): String?

    @Composable
    abstract fun subtitle(): String?

    abstract val viewModel: SimpleFlowDataSource<UserTask, *>

    /**
     * Both flows are collected as Compose state, so every new paging state or query recomposes the
     * toolbar and the list.
     */
    @Composable
    override fun ComposeContent() {
        val pagingState by viewModel.listState.collectAsPagingState()
        val query by viewModel.getQuery().collectAsState()

        Scaffold(
            topBar = {
                SearchToolbar(
                    query = query,
                    onQuery = { viewModel.setQuery(it) },
                    title = { LoadingText(title(), maxLines = 1, overflow = TextOverflow.Ellipsis) },
                    subtitle = { LoadingText(subtitle(), maxLines = 1, overflow = TextOverflow.Ellipsis) },
                    startIcons = { q ->
                        IconButton(R.drawable.ic_arrow_back, {
                            // An open search is closed first, the screen only when no search is active
                            if (q == null) navigator.pop()
                            else viewModel.setQuery(null)
                        }, tint = MaterialTheme.colorScheme.onSurface)
                    },
                    endIcons = { q ->
                        if (searchEnabled) DefaultSearchToolbarEndIcons(q, viewModel::setQuery)
                    },
                    modifier = Modifier.subtleShadow()
                )
            }
        ) {
            // Only a user pull sets this flag, so refreshes the source starts by itself never show
            // the pull indicator.
            var refreshing by remember { mutableStateOf(false) }
            // The pull indicator stays only while the list is still refreshing
            LaunchedEffect(pagingState) {
                // After a pull, refreshing is true; the first state with isRefreshing false turns
                // it false, and it then stays false, since false && anything is false.
                refreshing = refreshing && pagingState.isRefreshing
            }
            // The scaffold's start, top and end insets pad the box; the bottom inset becomes the
            // list's content padding, so the last rows can still scroll clear of it.
            PullToRefreshBox(
                isRefreshing = refreshing,
                onRefresh = {
                    viewModel.close()
                    refreshing = true
                },
                modifier = Modifier.padding(
                    start = it.calculateStartPadding(LocalLayoutDirection.current),
                    top = it.calculateTopPadding(),
                    end = it.calculateEndPadding(LocalLayoutDirection.current)
                )
            ) {
                // With a null query the empty text gets an empty string. Items are keyed by
                // userId, which must be unique in the list, and that key lets animateItem follow
                // rows as they move. Only the last row draws a shadow: with 5 users, only index 4.
                PagingList(pagingState, onPositionsChange = { viewModel.onListPositionsChanged(it) },
                    emptyState = {
                        renderEmptyState(
                            icon = R.drawable.ic_search,
                            title = R.string.members_empty_title,
                            subtitle = stringResource(R.string.members_search_empty, query ?: "")
                        )
                    },
                    onRetry = { viewModel.retry() },
                    contentPadding = PaddingValues(bottom = it.calculateBottomPadding())) { users ->
                    itemsIndexed(users, key = { _, item -> item.userId }) { idx, item ->
                        UserItem(
                            item, withShadow = idx == users.lastIndex,
                            modifier = Modifier
                                .animateItem()
                                .clickable { router.pushController(UserScreen(item.userId)) }
                        )
                    }
                }
            }
        }
    }

}
