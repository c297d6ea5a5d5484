/*
 * Renders one bottom-sheet menu item whose click shares the log file through StreamLogFileManager.
 */
package aboutapp

import aboutapp.ui.components.MenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import app.about.AboutAppIcons
import app.about.AboutAppTitles
import bottomsheet.CustomActionScope
import io.getstream.log.android.file.StreamLogFileManager

object AboutAppBottomSheetLambda {

    private fun trackClick() {
        StreamLogFileManager.share()
    }

    @Composable
    fun drawContent(bottomSheet: CustomActionScope) {
        // The divider is turned off, and the click goes to trackClick as a function reference
        // instead of a lambda written inline.
        MenuItem(
            iconRes = AboutAppIcons.bottomSheetItem,
            titleRes = AboutAppTitles.bottomSheetItem,
            withDivider = false,
            onClick = ::trackClick,
            style = MaterialTheme.typography.bodyLarge
        )
    }
}
