/*
 * Shows a two-tab search screen and routes every tapped result to a deeplink or parcel through
 * navigate. Text typed into the app bar is written into the view model's query flow, which feeds
 * both data sources; each pager page renders one of those sources. Pager and tab row share one
 * PagerState, so a swipe moves the selected tab and a tab tap animates the pager. The view model
 * is created on first access and destroyed when the controller's postDestroy fires.
 */
package Dc

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.zIndex
import deeplink.PlainChatDeeplink
import deeplink.ThreadChatDeeplink
import app.deeplink.Deeplink
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import app.compose.modifiers.toolbarDecoration
import app.phone.hasLongValue
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier
import org.koin.core.scope.Scope
import app.navigation.ComposableScreen
import app.search.SearchAppBar
import app.sync.SyncKey
import app.sync.SyncType
import searchres.R
import components.search.ChatsUsersContent
import components.search.MessagesContent
import components.search.userIdLocal
import com.bluelinelabs.conductor.Controller
import app.ui.compose.ScrollableTabLayout
import app.parcel.UserKeyParcel

class SearchScreen : ComposableScreen() {
    // Resolved through Koin and destroyed together with this screen
    private val viewModel: SearchViewModel by lazy(LazyThreadSafetyMode.NONE) {
        // All three are null, so the lookup below always falls through to Koin's root scope.
        val scope: Scope? = null
        val qualifier: Qualifier? = null
        val parameters: ParametersDefinition? = null
        val viewModel = scope?.get<SearchViewModel>(SearchViewModel::class, qualifier, parameters)
            ?: getKoin().scopeRegistry.rootScope.get<SearchViewModel>(SearchViewModel::class, qualifier, parameters)
        // The listener is registered only when the lazy body first runs, so destroy is tied to the
        // screen only if viewModel has been read.
        addLifecycleListener(object : Controller.LifecycleListener() {
            override fun postDestroy(controller: Controller) {
                viewModel.destroy()
            }
        })
        viewModel
    }

    @Composable
    override fun ComposeContent() {
        // Page count follows the SyncType entries, and the page index is used as an index into
        // those entries, so tab order must match enum order.
        val pagerState: PagerState = rememberPagerState(pageCount = { SyncType.entries.size })
        val coroutineScope: CoroutineScope = rememberCoroutineScope()
        val query by viewModel.query.collectAsState()
        // Reading pageSize here triggers its lazy lookup during the first composition.
        CompositionLocalProvider(userIdLocal provides viewModel.pageSize) {
            Column {
                // zIndex(1f) draws the toolbar block above the pager.
                Column(modifier = Modifier.toolbarDecoration().zIndex(1f)) {
                    SearchAppBar(
                        query,
                        { viewModel.query.value = it },
                        { router.handleBack() },
                        stringResource(R.string.search_hint),
                    )
                    ScrollableTabLayout(
                        selectedTabIndex = pagerState.currentPage,
                        onSelect = { page ->
                            coroutineScope.launch {
                                // animateScrollToPage suspends, so it runs in a scope bound to
                                // this composition and is cancelled when the composition leaves.
                                pagerState.animateScrollToPage(page)
                            }
                        },
                        tabs = listOf(
                            { Text(stringResource(R.string.search_tab_chats_users)) },
                            { Text(stringResource(R.string.search_tab_messages)) },
                        ),
                    )
                }
                // With only two pages, keeping one page beyond the viewport keeps both pages
                // composed.
                HorizontalPager(state = pagerState, beyondViewportPageCount = 1) { page ->
                    when (SyncType.entries[page]) {
                        SyncType.CHATS_USERS -> components.search.ChatsUsersContent(viewModel.chats, ::onChat, ::onUser)
                        SyncType.MESSAGES -> components.search.MessagesContent(viewModel.messages, ::onMessage)
                    }
                }
            }
        }
    }

    private fun onChat(searchable: SyncKey.ChatSyncKey) {
        navigate(PlainChatDeeplink(searchable.chatTask.chatId))
    }

    private fun onMessage(searchable: SyncKey.MessageSyncKey) {
        // A thread id with a long value opens the thread at the message; otherwise the plain chat
        // opens at the same message id.
        val deeplink: Deeplink = if (searchable.threadId.hasLongValue()) {
            ThreadChatDeeplink(chatId = searchable.chatTask.chatId, threadId = searchable.threadId!!, initialMessageId = searchable.messageTask.id)
        } else {
            PlainChatDeeplink(chatId = searchable.chatTask.chatId, initialMessageId = searchable.messageTask.id)
        }
        navigate(deeplink)
    }

    private fun onUser(searchable: SyncKey.UserSyncKey) {
        navigate(UserKeyParcel(searchable.userTask.userId))
    }
}
