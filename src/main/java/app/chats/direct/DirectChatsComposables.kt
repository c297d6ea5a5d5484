package app.chats.direct

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import app.ui.designsystem.PrimaveraCircularProgressIndicator

/**
 * Object containing composable content for the direct chats screen.
 */
internal object DirectChatsComposables {

    /**
     * Composable function for the loading content, filling the available space.
     */
    val loading: @Composable () -> Unit = @Composable {
        // Kept as a lambda value so the same instance can be passed wherever loading content is
        // needed.
        PrimaveraCircularProgressIndicator(Modifier.fillMaxSize())
    }
}
