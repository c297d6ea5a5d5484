/*
 * Shows a horizontally scrolling strip of thumbnails in which the focused image is drawn larger
 * and scrolled toward the middle of the screen. MaybeImagesCarousel works out whether the strip
 * should show and which index is selected, then passes both as State objects to ImagesCarousel.
 * ImagesCarousel scrolls whenever the index changes and lays out ImagesRow between two padding
 * spacers. Each thumbnail reads its own derived size, and a tap returns the tapped image through
 * onClick.
 */
package gallery.compose

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.structuralEqualityPolicy
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import coil3.request.ImageRequest
import app.image.ImageLoader
import com.belbero.model.images.Image
import gallery.GalleryImage

private val ThumbnailSize = 56.dp

private val SelectedThumbnailSize = 72.dp

private val ThumbnailSpacing = 8.dp

/**
 * Height of the whole strip, so it stays fixed while the selected thumbnail grows.
 */
val SelectedItemSize = SelectedThumbnailSize

@Composable
fun ImagesCarousel(
    selectedPosition: State<Int>,
    images: State<List<Image>>,
    modifier: Modifier = Modifier,
    onClick: (Image) -> Unit
) {
    val scrollState = rememberScrollState()
    // One scroll step is an unselected thumbnail plus its gap. At a density of 2 this is (56 + 8)
    // * 2 = 128 px, so index 3 scrolls to 384 px.
    val itemSizePx = with(LocalDensity.current) { (ThumbnailSize + ThumbnailSpacing).roundToPx() }
    // Scrolls so that the selected thumbnail follows the selected position.
    LaunchedEffect(scrollState, selectedPosition) {
        // The effect restarts only when scrollState or the selectedPosition State object itself
        // changes. Changes to the index value are delivered through this flow instead.
        snapshotFlow { selectedPosition.value }
            .collect { scrollValue ->
                scrollState.animateScrollTo(itemSizePx * scrollValue)
            }
    }

    Row(
        modifier = modifier
            .size(width = Dp.Unspecified, height = SelectedItemSize)
            .horizontalScroll(scrollState),
        horizontalArrangement = Arrangement.spacedBy(ThumbnailSpacing, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically
    ) {

        val screenWidth = LocalConfiguration.current
            .screenWidthDp
            .dp

        // Side padding that lets the first and last thumbnails reach the middle of the screen.
        val horizontalMidPadding = screenWidth / 2 - (SelectedThumbnailSize + ThumbnailSpacing) / 2

        // This spacer adds only its width to the row; the row's own height stays fixed.
        Spacer(Modifier.size(width = horizontalMidPadding, height = Dp.Infinity))

        ImagesRow(
            selectedPosition = selectedPosition,
            images = images,
            onClick = onClick
        )

        Spacer(Modifier.size(width = horizontalMidPadding, height = Dp.Infinity))
    }
}

@Composable
private fun ImagesRow(
    selectedPosition: State<Int>,
    images: State<List<Image>>,
    onClick: (Image) -> Unit
) {
    images.value.forEachIndexed { index, image ->
        // The app's request for the image: its URL, keyed by the image's key in the memory cache.
        val request = remember(image) { ImageLoader.createRequest(image) }

        // The result is keyed on the State object, not its value, so it survives index changes.
        // Through derivedStateOf, a thumbnail is notified only when its own result flips. Moving
        // the selection from 2 to 3 therefore resizes only items 2 and 3.
        val thumbnailSize = remember(selectedPosition) {
            derivedStateOf {
                if (selectedPosition.value == index) SelectedThumbnailSize else ThumbnailSize
            }
        }

        ThumbnailImage(
            image = image,
            request = request,
            thumbnailSize = thumbnailSize,
            onClick = onClick
        )
    }
}

@Composable
private fun ThumbnailImage(
    image: Image,
    request: ImageRequest,
    thumbnailSize: State<Dp>,
    onClick: (Image) -> Unit
) {
    AsyncImage(
        model = request,
        contentDescription = null,
        imageLoader = ImageLoader.getLoader(),
        modifier = Modifier
            .size(thumbnailSize.value)
            .clip(RoundedCornerShape(4.dp))
            .clickable {
                // The image comes from the enclosing call, not from a list lookup at tap time.
                onClick(image)
            },
        contentScale = ContentScale.Crop,
    )
}

@Composable
fun MaybeImagesCarousel(
    navigationVisibilityState: State<Boolean>,
    focusedImage: State<GalleryImage>,
    carouselImages: State<List<Image>>,
    modifier: Modifier,
    onClick: (Image) -> Unit
) {
    // Only the list State is a key. The navigation flag is still tracked because it is read inside
    // the block. With one image, the carousel stays hidden whatever the flag is.
    val shouldShowCarousel = remember(carouselImages) {
        derivedStateOf(structuralEqualityPolicy()) {
            carouselImages.value.size > 1 && navigationVisibilityState.value
        }
    }

    AnimatedVisibility(
        visible = shouldShowCarousel.value,
        modifier = modifier,
        enter = fadeIn(),
        exit = fadeOut(),
        label = "Images Carousel visibility"
    ) {
        // This index is compared against list positions in ImagesRow to choose the enlarged
        // thumbnail.
        val selectedPosition = remember(focusedImage) {
            derivedStateOf(structuralEqualityPolicy()) {
                focusedImage.value.indexInEntity
            }
        }

        ImagesCarousel(
            selectedPosition = selectedPosition,
            images = carouselImages,
            onClick = onClick
        )
    }
}
