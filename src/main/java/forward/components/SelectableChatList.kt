/*
 * Renders a pickable list of chats that appears only while it has items, entering with a 150 ms
 * fade and a short upward slide. Each row is chosen by the chat's subtype, marked selected when it
 * is in selectedItems, and reports taps through onItemSelected. The caller owns the scroll state,
 * the selection set and the paging state. Loading or error footers follow the rows only when rows
 * exist.
 */
package forward.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.chat.model.SelectableChat
import app.compose.utils.listBottomSpacer
import forward.components.items.SelectableDialogItem
import forward.components.items.SelectableDiscussionItem
import ui.components.paging.ErrorItem
import ui.components.paging.LoadingItem
import ui.insets.listInsetSides
import ui.list.ListState

@Composable
fun SelectableChatList(
    listState: LazyListState,
    state: ListState,
    items: List<SelectableChat>,
    selectedItems: Set<SelectableChat>,
    onItemSelected: (SelectableChat) -> Unit,
    onError: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // When items becomes empty the whole list fades out, so a LOADING or ERROR state with no rows
    // shows nothing from this list.
    AnimatedVisibility(
        modifier = modifier
            .background(MaterialTheme.colorScheme.background)
            .fillMaxWidth(),
        visible = items.isNotEmpty(),
        enter = fadeIn(
            animationSpec = tween(
                durationMillis = 150
            )
        ) + slideInVertically(
            animationSpec = tween(
                durationMillis = 150
            ),
            initialOffsetY = { it.scaledOffset() }
        ),
        exit = fadeOut(targetAlpha = 0f)
    ) {
        LazyColumn(
            state = listState,
            modifier = Modifier.fillMaxSize(),
            contentPadding = WindowInsets.navigationBars.only(listInsetSides()).asPaddingValues(),
        ) {
            // Row keys come from identifier(), so they must be unique across items and must not
            // equal ListState.LOADING or ListState.ERROR, which key the footers below.
            itemsIndexed(
                items = items,
                key = { _, item -> item.identifier() },
            ) { index, item ->
                val modifier = if (index != items.lastIndex) Modifier else Modifier.listBottomSpacer()

                // A row stays tappable while fewer than 20 chats are selected or while it is
                // itself selected. With 20 selected, an unselected row gives false || false and is
                // disabled, but a selected one can still be cleared.
                when (item) {
                    // Selection is capped at 20 chats
                    is SelectableChat.Discussion -> SelectableDiscussionItem(
                        modifier = modifier,
                        discussion = item,
                        selected = selectedItems.contains(item),
                        clickable = selectedItems.size < 20 || selectedItems.contains(item),
                        onSelectedChanged = { onItemSelected(item) }
                    )

                    is SelectableChat.Dialog -> SelectableDialogItem(
                        modifier = modifier,
                        dialog = item,
                        selected = selectedItems.contains(item),
                        enabled = selectedItems.size < 20 || selectedItems.contains(item),
                        onSelectedChanged = { onItemSelected(item) },
                    )
                }

                if (index != items.lastIndex) {
                    // The divider's background is drawn in the surface color, and its line is
                    // inset 72 dp from the start edge.
                    HorizontalDivider(
                        modifier = Modifier
                            .background(MaterialTheme.colorScheme.surface)
                            .padding(start = 72.dp),
                        color = MaterialTheme.colorScheme.outlineVariant
                    )
                }
            }

            if (
                items.isNotEmpty() &&
                state == ListState.LOADING
            ) {
                // state holds a single value, so at most one of the loading and error footers is
                // shown at a time.
                item(key = ListState.LOADING) { LoadingItem() }
            }

            if (
                items.isNotEmpty() &&
                state == ListState.ERROR
            ) {
                item(key = ListState.ERROR) {
                    // The onError callback is used as the retry action.
                    ErrorItem(
                        onRetry = onError,
                    )
                }
            }
        }
    }
}

/**
 * The slide's starting offset is 5% of the list's full height, so an 800 px list starts 40 px
 * below its resting place.
 */
private fun Int.scaledOffset() = (this * 0.05).toInt()
