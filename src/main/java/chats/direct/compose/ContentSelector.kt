package chats.direct.compose

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import ui.list.ListState

/**
 * Animated switch between the two appbar variants (searching vs not-searching), crossfading
 * from one to the other.
 */
@Composable
fun AppbarSelector(
    searching: Boolean,
    searchingAppbar: @Composable () -> Unit,
    actionsAppbar: @Composable () -> Unit,
) {
    // The lambda branches on target, not searching, so the outgoing appbar keeps drawing its old
    // variant while it fades out.
    AnimatedContent(
        targetState = searching,
        transitionSpec = { selectorTransform() },
        label = "AppbarSelector",
    ) { target ->
        if (target) searchingAppbar() else actionsAppbar()
    }
}

/**
 * Both fades run at once, so the two appbars overlap during the switch.
 */
private fun selectorTransform(): ContentTransform =
    fadeIn() togetherWith fadeOut()

/**
 * Flat slot dispatch keyed on [ListState] — one home for every content-area state.
 * Both loading states show [progress], both empty states show [empty], and any other
 * state falls through to [list].
 */
@Composable
fun ContentSelector(
    listState: ListState,
    progress: @Composable () -> Unit,
    error: @Composable () -> Unit,
    empty: @Composable () -> Unit,
    list: @Composable () -> Unit,
) {
    // Every other ListState, including any added later, falls to list, so a state needing its own
    // slot must be named here.
    when (listState) {
        ListState.LOADING, ListState.REFRESH_LOADING -> progress()
        ListState.ERROR -> error()
        ListState.EMPTY, ListState.EMPTY_SEARCH -> empty()
        else -> list()
    }
}

/** Surface holding the appbar stacked above the content. */
@Composable
fun ScreenContent(appbar: @Composable () -> Unit, content: @Composable () -> Unit) {
    Surface {
        Column {
            appbar()
            content()
        }
    }
}
