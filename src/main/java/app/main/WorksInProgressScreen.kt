/*
 * Fills the screen with a centered empty-state message built from the shared error icon and
 * strings. Its button sends an ACTION_VIEW intent that opens an external web link.
 */
package app.main

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import app.navigation.ComposableScreen
import app.ui.designsystem.EmptyState
import main.di.ErrorIcons
import main.di.ErrorStrings

class WorksInProgressScreen : ComposableScreen() {

    @Composable
    override fun ComposeContent() {
        Box(
            contentAlignment = Alignment.Center
        ) {
            EmptyState(
                icon = ErrorIcons.error,
                title = ErrorStrings.title,
                description = ErrorStrings.subtitle,
                actionLabel = ErrorStrings.button,
                onAction = {
                    openTeamLink()
                }
            )
        }
    }

    /**
     * The system picks the app that views the parsed link.
     */
    private fun openTeamLink() {
        startActivity(
            Intent(
                Intent.ACTION_VIEW,
                Uri.parse("https://t.me/example_channel")
            )
        )
    }

}
