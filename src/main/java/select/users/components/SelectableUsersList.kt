/*
 * Shows the selectable entries as an animated, keyed lazy list and passes each toggle back as
 * (item, isSelected) to the caller, which owns the selected set. buildLazyItems picks the row
 * composable by entry type and marks an entry selected when its distinctId is in selectedItems. It
 * also puts dividers between rows and gives the last row bottom padding and a shadow.
 */
package select.users.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.invite.InviteState
import ui.theme.subtleShadow
import app.ui.modifiers.clipShadow
import com.belbero.model.user.select.SelectableUser

@Composable
internal fun SelectableUsersList(
    listState: LazyListState,
    state: InviteState,
    items: List<SelectableUser>,
    selectedItems: Set<SelectableUser>,
    onItemSelected: (SelectableUser, Boolean) -> Unit
) {
    // Visible when there are items and loading has ended, or in the InviteEmail state even with no
    // items. It enters with a 150 ms fade and a slide from 5% of its height, e.g. 30 px for a 600
    // px list.
    AnimatedVisibility(
        visible = (items.isNotEmpty() && state !is InviteState.Loading)
                || state is InviteState.InviteEmail,
        modifier = Modifier.fillMaxWidth(),
        enter = fadeIn(
            animationSpec = tween(150)
        ) + slideInVertically(
            animationSpec = tween(150),
            initialOffsetY = { fullHeight -> (fullHeight * 0.05).toInt() }
        ),
        exit = fadeOut()
    ) {
        LazyColumn(
            modifier = Modifier
                .background(MaterialTheme.colorScheme.background)
                .fillMaxWidth(),
            state = listState
        ) {
            buildLazyItems(
                items,
                selectedItems,
                onItemSelected
            )
            // Empty trailing item at the end of the list
            item { }
        }
    }
}

private fun LazyListScope.buildLazyItems(
    items: List<SelectableUser>,
    selectedItems: Set<SelectableUser>,
    onItemSelected: (SelectableUser, Boolean) -> Unit
) {
    // distinctId keys tie remembered state to the entry when the list changes; Compose rejects
    // duplicate keys, so distinctId must be unique within items.
    itemsIndexed(
        items = items,
        key = { _, item -> item.distinctId }
    ) { index, item ->
        val setSelected = remember(onItemSelected, item) {
            { isSelected: Boolean -> onItemSelected(item, isSelected) }
        }
        // Matches by distinctId rather than equality and scans the whole set for every row.
        val selected = selectedItems.any { it.distinctId == item.distinctId }
        // Only the last row gets 88 dp bottom padding and the shadow modifiers; a single item is
        // index 0, equal to lastIndex, so it gets them too.
        val itemModifier = if (index != items.lastIndex) {
            Modifier
        } else {
            Modifier
                .padding(bottom = 88.dp)
                .clipShadow(clipBottom = 8.dp)
                .subtleShadow()
        }

        when (item) {
            is SelectableUser.Group -> {
                SelectableGroupItem(
                    item,
                    selected,
                    setSelected,
                    itemModifier
                )
            }

            is SelectableUser.User -> {
                SelectableUserItem(
                    item,
                    selected,
                    setSelected,
                    itemModifier
                )
            }

            is SelectableUser.Invite -> {
                SelectableInviteItem(
                    item,
                    selected,
                    setSelected,
                    itemModifier
                )
            }
        }

        // A 72 dp inset equals the row's 16 dp start padding, 40 dp avatar and 16 dp spacing; the
        // surface background fills the inset.
        if (index != items.lastIndex) {
            HorizontalDivider(
                modifier = Modifier
                    .background(MaterialTheme.colorScheme.surface)
                    .padding(start = 72.dp), // to start after pic
                color = MaterialTheme.colorScheme.outline
            )
        }
    }
}
