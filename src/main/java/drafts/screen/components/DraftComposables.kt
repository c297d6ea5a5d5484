package drafts.screen.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import app.images.renderAvatarUnavailable
import app.resources.R

object DraftComposables {

    /**
     * Shared draft avatar placeholder, always drawn at 24 dp.
     */
    val draftLambda: @Composable () -> Unit = {
        renderAvatarUnavailable(R.drawable.draft_avatar, 24.dp)
    }

}
