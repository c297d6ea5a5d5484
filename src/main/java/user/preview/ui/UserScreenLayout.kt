/*
 * Builds a user screen from four caller-supplied slots that all share one LayoutState. The navbar
 * and preview are drawn first, and a content column is stacked after them. That column is moved by
 * the state's contentPosition and passes nested scrolls to the state's connection. When showInfo
 * is false, the column holds a tab row above a pager of PreviewTab pages, and each page the pager
 * settles on is reported to the state. headerDraggable lets any element send vertical drags and
 * release velocity into that same state.
 */
package user.preview.ui

import app.profile.PreviewTab
import app.ui.compose.ScrollableTabLayout
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.zIndex
import kotlinx.coroutines.launch

@Composable
fun UserScreenLayout(
    showInfo: Boolean,
    navbar: @Composable (LayoutState) -> Unit,
    preview: @Composable (LayoutState) -> Unit,
    info: @Composable (LayoutState) -> Unit,
    chats: @Composable (LayoutState) -> Unit,
) {
    // Remembered with no keys, so the navbar, preview, info and chats slots, and any
    // headerDraggable callers, keep sharing one instance across recompositions.
    val layoutState = remember { LayoutState() }
    val scope = rememberCoroutineScope()
    Box(
        modifier = Modifier.background(MaterialTheme.colorScheme.background),
        contentAlignment = Alignment.TopCenter,
    ) {
        // Box draws its children in order, so the content column is drawn last and covers the
        // navbar and preview wherever they overlap.
        navbar(layoutState)
        preview(layoutState)
        // The offset lambda is read at placement time, so changes to contentPosition move the
        // column without recomposing it. The background comes after the offset, so it is painted
        // at the moved position and hides what lies beneath.
        Column(
            modifier = Modifier
                .nestedScroll(layoutState.nestedScrollConnection)
                .offset { layoutState.contentPosition }
                .background(MaterialTheme.colorScheme.background),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // In this mode info is shown alone under a divider, with no tabs and no pager.
            if (showInfo) {
                HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
                info(layoutState)
            } else {
                // There is one page per PreviewTab, and a page index is the entry's ordinal.
                val pagerState = rememberPagerState(pageCount = { PreviewTab.entries.size })
                // Report the selected tab only once the pager has settled on a page.
                LaunchedEffect(pagerState.currentPage, pagerState.currentPageOffsetFraction) {
                    // Halfway through a swipe from Info to Chats the fraction is non-zero, so
                    // nothing is reported. Once the pager settles on page 1 with fraction 0,
                    // selectTab(Chats) runs.
                    if (pagerState.currentPageOffsetFraction != 0f) return@LaunchedEffect
                    layoutState.selectTab(PreviewTab.entries[pagerState.currentPage])
                }
                val selectedPage = pagerState.currentPage
                Box(modifier = Modifier.background(MaterialTheme.colorScheme.surface)) {
                    // Selection is driven only by the pager, so a tap just animates the pager and
                    // the highlight follows its currentPage.
                    ScrollableTabLayout(
                        selectedTabIndex = selectedPage,
                        onSelect = { page -> scope.launch { pagerState.animateScrollToPage(page) } },
                        modifier = Modifier.fillMaxWidth().zIndex(1f),
                        backgroundColor = Color.Transparent,
                        tabs = PreviewTab.entries.map { previewTab ->
                            {
                                // Keyed on scope, pagerState and tab, so the click lambda survives
                                // recompositions.
                                val onClick: () -> Unit = remember(scope, pagerState, previewTab) {
                                    { scope.launch { pagerState.animateScrollToPage(previewTab.ordinal) } }
                                }
                                Tab(
                                    selected = (pagerState.currentPage == previewTab.ordinal),
                                    text = { Text(stringResource(previewTab.titleResId)) },
                                    onClick = onClick,
                                    selectedContentColor = MaterialTheme.colorScheme.primary,
                                    unselectedContentColor = MaterialTheme.colorScheme.onSurfaceVariant,
                                )
                            }
                        },
                    )
                    // The tab row has zIndex 1, so it draws above this bottom-aligned divider.
                    HorizontalDivider(
                        modifier = Modifier.fillMaxWidth().align(Alignment.BottomCenter),
                        color = MaterialTheme.colorScheme.outlineVariant,
                    )
                }
                HorizontalPager(
                    state = pagerState,
                    verticalAlignment = Alignment.Top,
                ) { previewTabIndex ->
                    when (PreviewTab.entries[previewTabIndex]) {
                        // Info and Chats each get their own branch; every new PreviewTab entry
                        // needs a branch here.
                        PreviewTab.Info -> info(layoutState)
                        PreviewTab.Chats -> chats(layoutState)
                    }
                }
            }
        }
    }
}

@Composable
fun Modifier.headerDraggable(
    layoutState: LayoutState,
): Modifier {
    // Each vertical drag delta, in pixels, goes straight to the shared state's scrollBy.
    val draggableState = rememberDraggableState { delta ->
        layoutState.scrollBy(delta)
    }
    // On release the fling velocity is handed to settle on the same LayoutState.
    return draggable(
        state = draggableState,
        orientation = Orientation.Vertical,
        onDragStopped = { velocity -> layoutState.settle(velocity) },
    )
}
