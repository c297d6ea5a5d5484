/*
 * Lays out the screen as a user header on top, then a column that scrolls with the caller's
 * ScrollState and holds the custom status block and the grouped menu. All state and callbacks come
 * from the caller and are passed straight through unchanged. emptyHeader() supplies a placeholder
 * HeaderData with a blank display name.
 */
package app.compose

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import settings.menu.Menu2
import settings.menu.MenuItemType
import com.belbero.model.images.preset.AvatarImage
import com.belbero.model.user.status.UserStatus

/**
 * Built once at file level, so every emptyHeader() call returns this same instance.
 */
private val emptyHeader = HeaderData(
    image = AvatarImage(null, null, null),
    displayName = ""
)

@Composable
fun ScreenContent(
    scrollState: ScrollState,
    headerState: State<HeaderData>,
    menuState: State<Menu2>,
    statusState: State<UserStatus>,
    onOpenProfile: () -> Unit,
    onSelectStatus: () -> Unit,
    onClearStatus: (time: Long) -> Unit,
    onSectionClick: (MenuItemType) -> Unit,
) {
    Column(
        modifier = Modifier
            .background(MaterialTheme.colorScheme.background),
        horizontalAlignment = Alignment.Start
    ) {
        // UserHeader sits outside the scrolling column, so it stays in place while the status and
        // menu scroll beneath it.
        UserHeader(
            headerState = headerState,
            onClick = onOpenProfile,
        )

        Column(
            modifier = Modifier.verticalScroll(scrollState)
        ) {
            CustomStatus(
                statusState = statusState,
                onSelectStatus = onSelectStatus,
                onClearStatus = onClearStatus,
            )

            OthersMenu(
                menuState = menuState,
                onClick = onSectionClick,
            )
        }
    }
}

/**
 * Exposes the private placeholder; callers can read it but cannot reassign it.
 */
fun emptyHeader() = emptyHeader
