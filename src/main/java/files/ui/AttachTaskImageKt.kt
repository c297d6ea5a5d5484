/*
 * Exposes a task's thumbnail to Compose, recomputing it only when the task's state flow emits,
 * with an empty placeholder image when none exists.
 */
package files.ui

import app.attachment.AttachTask
import app.attachment.getThumbnailImage
import com.belbero.model.images.preset.AttachImage
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember

@Composable
fun AttachTask.thumbnailImage(): AttachImage {
    val state by state.collectAsState()
    return remember(state) {
        state.getThumbnailImage() ?: AttachImage("", "")
    }
}
