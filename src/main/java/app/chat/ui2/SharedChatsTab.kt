/*
 * Shows a paged list of chat snippets in a lazy column, followed by rows for first-page loading,
 * error and empty states and for next-page error and loading, all driven by one PaginationState.
 * The list's measured height and the layout's height and content offset arrive as pixels and are
 * turned into dp through derived state keyed on density. Only the last loaded item counts as
 * selected: it alone is enabled, and it gets a shadow when highlightSelected is true. A bottom
 * spacer sized from the layout appears only once items exist.
 */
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
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import app.compose.utils.ListBottomSpacer
import app.profile.ChatSnippet
import ui.components.paging.firstPageEmpty
import ui.components.paging.firstPageError
import ui.components.paging.firstPageLoading
import ui.components.paging.newPageError
import ui.components.paging.newPageLoading
import ui.components.paging.paginationIndexedItems
import ui.list.PaginationState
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
    // Keyed on density so a density change rebuilds the conversion, while derivedStateOf tracks
    // pageIndex itself; a 960 px height at density 2 gives 480 dp.
    val pageIndexDp by remember(density) {
        derivedStateOf {
            with(density) {
                pageIndex.toDp()
            }
        }
    }

    // roundedHeight is treated as pixels; keying on layoutState rebuilds the derivation when a
    // different layout object is passed in.
    val bottomInsetDp by remember(density, layoutState) {
        derivedStateOf {
            with(density) {
                layoutState.roundedHeight.toDp()
            }
        }
    }

    // Stays at 0 dp once any item is loaded; before that the content's y position becomes dp, so y
    // = 300 px at density 3 gives 100 dp.
    val footerPaddingDp by remember(density, paginationState, layoutState) {
        derivedStateOf {
            if (paginationState.hasItems()) {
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
                // Writing state from the size callback updates anything reading pageIndexDp
                // whenever the column's height changes.
                pageIndex = it.height
            }
            .fillMaxWidth(),
        state = lazyListState,
        verticalArrangement = Arrangement.Top,
    ) {
        paginationIndexedItems(
            state = paginationState,
            key = { _, item -> item.chatId },
        ) { index, item ->
            val isSelected = index == paginationState.items.lastIndex
            val modifier = Modifier.animateItem()

            SharedChatItem(
                chatTask = item,
                onClick = onClick,
                modifier = if (highlightSelected && isSelected) {
                    modifier.shadow(4.dp)
                } else {
                    modifier
                },
                enabled = isSelected,
            )
        }

        val footerOffsetDp = pageIndexDp - footerPaddingDp

        // The paging helpers take no top padding, so footerOffsetDp is not applied to these rows.
        firstPageLoading(
            state = paginationState,
        )

        firstPageError(
            state = paginationState,
            errorState = SharedChatsTabSingletons.previewTabContent,
        )

        firstPageEmpty(
            state = paginationState,
            emptyState = SharedChatsTabSingletons.chatItemContent,
        )

        newPageError(
            state = paginationState,
            onRetry = onRetry,
        )

        newPageLoading(
            state = paginationState,
        )

        // Without items the state rows fill the list, so the inset spacer is added only after the
        // first page has content.
        if (paginationState.hasItems()) {
            item {
                ListBottomSpacer(bottomInsetDp)
            }
        }
    }
}
