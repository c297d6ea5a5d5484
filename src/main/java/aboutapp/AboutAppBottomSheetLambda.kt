package aboutapp

import aboutapp.ui.components.MenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import app.about.AboutAppIcons
import app.about.AboutAppTitles
import bottomsheet.CustomActionScope
import io.getstream.log.android.file.a_2

object AboutAppBottomSheetLambda {

    /**
     * Passed by reference as the menu item's onClick, so every tap runs this call.
     */
    private fun trackClick() {
        a_2.a.f()
    }

    @Composable
    fun drawContent(bottomSheet: CustomActionScope) {
        // A single menu item, not highlighted, drawn in bodyLarge.
        MenuItem(
            icon = AboutAppIcons.bottomSheetItem,
            title = AboutAppTitles.bottomSheetItem,
            highlighted = false,
            onClick = ::trackClick,
            style = MaterialTheme.typography.bodyLarge
        )
    }
}
