/*
 * Holds a composable lambda that draws the draft avatar image at 24 dp through AvatarUnavailable.
 */
package drafts.screen.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import app.images.AvatarUnavailable
import app.R

object DraftComposables {

    val draftLambda: @Composable () -> Unit = {
        AvatarUnavailable(R.drawable.draft_avatar, 24.dp)
    }

}
