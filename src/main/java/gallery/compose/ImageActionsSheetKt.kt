/*
 * Fills an actions sheet for the image held in the state and draws nothing while that state is
 * null. Each of the three actions hides the sheet first and then hands the image to its own
 * callback.
 */
package gallery.compose

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.ui.bottomsheet2.SheetActionItem
import gallery.GalleryImage
import gallery.R

@Composable
fun ImageActionsSheet(
    state: MutableState<GalleryImage?>,
    hideSheet: () -> Unit,
    onShareClick: (GalleryImage) -> Unit,
    onSaveToGalleryClick: (GalleryImage) -> Unit,
    onSaveToDownloadsClick: (GalleryImage) -> Unit,
) {
    // imageDetails is captured here, so each click lambda still passes this image even if the
    // state is cleared after hideSheet runs.
    state.value?.let { imageDetails ->
        val title = stringResource(R.string.image_actions)
        Text(text = title, modifier = Modifier.padding(16.dp), style = MaterialTheme.typography.bodyMedium)
        SheetActionItem(R.drawable.ic_share, R.string.share) { invokeShare(hideSheet, onShareClick, imageDetails) }
        SheetActionItem(R.drawable.ic_gallery, R.string.save_to_gallery) { invokeSaveToGallery(hideSheet, onSaveToGalleryClick, imageDetails) }
        // Only the last item hides its divider, so no line is drawn below the final action.
        SheetActionItem(R.drawable.ic_download, R.string.save_to_downloads, hideDivider = true) { invokeSaveToDownloads(hideSheet, onSaveToDownloadsClick, imageDetails) }
    }
}

private fun invokeShare(
    hideSheet: () -> Unit,
    onShareClick: (GalleryImage) -> Unit,
    imageDetails: GalleryImage
) {
    // The sheet is hidden before the callback runs, so any screen or dialog the share action opens
    // is not left behind an open sheet.
    hideSheet.invoke()
    onShareClick(imageDetails)
}

private fun invokeSaveToDownloads(
    hideSheet: () -> Unit,
    onSaveToDownloadsClick: (GalleryImage) -> Unit,
    imageDetails: GalleryImage
) {
    hideSheet.invoke()
    onSaveToDownloadsClick(imageDetails)
}

private fun invokeSaveToGallery(
    hideSheet: () -> Unit,
    onSaveToGalleryClick: (GalleryImage) -> Unit,
    imageDetails: GalleryImage
) {
    hideSheet.invoke()
    onSaveToGalleryClick(imageDetails)
}
