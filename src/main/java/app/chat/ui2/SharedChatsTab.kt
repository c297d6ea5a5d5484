package app.chat.ui2

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import app.compose.utils.ListBottomSpacer
import app.profile.ChatSnippet
import ui.components.paging.PagingList
import ui.list.PaginationState
import ui.theme.ElevationShadows
import user.preview.ui.LayoutState

@Composable
fun SharedChatsTab(
    layoutState: LayoutState,
    lazyListState: LazyListState,
    paginationState: PaginationState<ChatSnippet>,
    highlightSelected: Boolean,
    onClick: (ChatSnippet) -> Unit,
    onRetry: () -> Unit,
) {
    // Measured height of the list in pixels
    var pageIndex by remember { mutableStateOf(0) }

    val density = LocalDensity.current
    // Keyed on density so the pixel-to-dp conversion is redone when density changes.
    // derivedStateOf recomposes readers only when the dp value itself changes.
    val pageIndexDp by remember(density) {
        derivedStateOf {
            with(density) {
                pageIndex.toDp()
            }
        }
    }

    val bottomInsetDp by remember(density, layoutState) {
        derivedStateOf {
            with(density) {
                layoutState.roundedHeight.toDp()
            }
        }
    }

    // Zero while items are loaded, so the offset then depends only on the list height.
    val footerPaddingDp by remember(density, paginationState, layoutState) {
        derivedStateOf {
            if (paginationState.hasItems) {
                0.dp
            } else {
                with(density) {
                    layoutState.contentPosition.y.toDp()
                }
            }
        }
    }

    LazyColumn(
        modifier = Modifier
            .onSizeChanged {
                // Every resize updates the pixel height, which refreshes pageIndexDp and the
                // first-page padding.
                pageIndex = it.height
            }
            .fillMaxWidth(),
        state = lazyListState,
        verticalArrangement = Arrangement.Top,
    ) {
        PagingList.pagingItems(
            lazyListScope = this,
            paginationState = paginationState,
            itemKey = { _, item -> item.id },
        ) { index, item ->
            val isSelected = index == paginationState.items.lastIndex
            // Item animation relies on the stable item.id keys given to pagingItems.
            val modifier = Modifier.animateItem()

            SharedChatItem(
                chat = item,
                onClick = onClick,
                modifier = if (highlightSelected && isSelected) {
                    ElevationShadows.selectedShadow(modifier)
                } else {
                    modifier
                },
                selected = isSelected,
            )
        }

        // Top padding for the first-page states is the list height minus the content offset, or
        // the full height once items exist. Example: an 800 px list with content at y = 300 px, at
        // density 2, gives 400 dp - 150 dp = 250 dp.
        val footerOffsetDp = pageIndexDp - footerPaddingDp

        PagingList.firstPageLoading(
            lazyListScope = this,
            paginationState = paginationState,
            topPadding = footerOffsetDp,
        )

        PagingList.firstPageError(
            lazyListScope = this,
            paginationState = paginationState,
            topPadding = footerOffsetDp,
            content = SharedChatsTabSingletons.previewTabContent,
        )

        PagingList.firstPageEmpty(
            lazyListScope = this,
            paginationState = paginationState,
            topPadding = footerOffsetDp,
            content = SharedChatsTabSingletons.chatItemContent,
        )

        PagingList.newPageError(
            lazyListScope = this,
            paginationState = paginationState,
            onRetry = onRetry,
        )

        PagingList.newPageLoading(
            lazyListScope = this,
            paginationState = paginationState,
        )

        // The bottom inset spacer is added only when the list has items.
        if (paginationState.hasItems) {
            item {
                ListBottomSpacer(bottomInsetDp)
            }
        }
    }
}
