package components

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.profile.ScreenState
import app.profile.UserScreenAction
import ui.fields.UserField
import user.preview.ui.LayoutState

/**
 * The "info" tab of a user's preview: the user's contact rows (nickname, time zone, phone, e-mail,
 * department, tags) then their custom properties, each as a ui.fields.UserField. Nothing is listed
 * until the user has loaded.
 */
@Composable
fun UserInfoSection(
    layoutState: LayoutState,
    uiState: ScreenState,
    scrollState: ScrollState,
    elevated: Boolean,
    onUiEvent: (UserScreenAction) -> Unit,
) {
    val content = uiState.asContent()
    Surface(
        modifier = Modifier.fillMaxSize(),
        tonalElevation = if (elevated) 1.dp else 0.dp,
    ) {
        Column(modifier = Modifier.fillMaxWidth().verticalScroll(scrollState)) {
            content?.mainFields?.forEach { UserField(it, readOnly = false, offset = 0f, onUiEvent = onUiEvent) }
            content?.additionalFields?.forEach { UserField(it, readOnly = false, offset = 0f, onUiEvent = onUiEvent) }
        }
    }
}
