/*
 * Renders a full-screen black gallery that shows only a back toolbar when the image list is empty,
 * and otherwise stacks a horizontal image pager, toolbar, description, carousel and snackbar host
 * by z-index. The pager's current page drives a chain of derived values: the current item, then
 * its entity token, then the carousel images sharing that token, and also the description. Each
 * page change is reported through onPageChanged. One shared boolean flips on every image tap; it
 * feeds the toolbar, description and carousel, and also shows or hides the system status bars.
 * Tapping a carousel image scrolls the pager to the page whose carousel image has the same key.
 */
package gallery.compose

import androidx.activity.compose.LocalActivity
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import com.belbero.model.images.Image
import app.compose.utils.rememberDerivedStateOf
import app.ui.chips.StandaloneSnackbarHost
import gallery.GalleryImage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
private fun rememberGalleryPager(
    imagesState: State<List<GalleryImage>>,
    initiallySelectedKey: String,
): PagerState {
    val images = imagesState.value
    // Computed once inside remember, so later list or key changes never move the start page.
    // indexOfFirst gives -1 when no image has the key, and coerceAtLeast turns that into page 0.
    val initialPage = remember {
        images.indexOfFirst { it.image.key == initiallySelectedKey }
            .coerceAtLeast(0)
    }

    // The list read above is captured by the pageCount lambda, so the count follows the list seen
    // at the latest recomposition of this function.
    return rememberPagerState(
        initialPage = initialPage,
        pageCount = { pageCount(images) },
    )
}

private fun pageCount(images: List<GalleryImage>): Int {
    return images.size
}

/**
 * Runs during composition and reads the visibility state, so each toggle re-runs it and shows or
 * hides the status bars to match; it returns silently when no activity or window is available.
 */
@Composable
private fun changeStatusBarsVisibility(statusBarsVisible: State<Boolean>) {
    val activity = LocalActivity.current ?: return
    val window = activity.window ?: return
    val decorView = window.decorView
    val insetsController = WindowCompat.getInsetsController(window, decorView)
    if (statusBarsVisible.value) {
        insetsController.show(
            WindowInsetsCompat.Type.statusBars(),
        )
    } else {
        insetsController.hide(
            WindowInsetsCompat.Type.statusBars(),
        )
    }
}

private fun isPagesEmpty(images: List<GalleryImage>): Boolean {
    return images.isEmpty()
}

/**
 * Compares each entity token with the key by equality and keeps list order; the result is empty
 * when nothing matches.
 */
private fun imagesForSelectedKey(key: Any, images: List<GalleryImage>): List<Image> {
    return images
        .filter { it.entityToken == key }
        .map { it.carouselImage }
}

/**
 * A single matching image yields false, so the carousel counts as visible only with two or more
 * images.
 */
private fun hasMultiplePages(images: List<Image>): Boolean {
    return images.size > 1
}

private fun selectedKey(item: GalleryImage): String? {
    return item.description
}

private fun itemKey(item: GalleryImage): Any {
    return item.entityToken
}

/**
 * Indexes the list directly, so the list must contain the pager's current page.
 */
private fun currentPageItem(pagerState: PagerState, images: List<GalleryImage>): GalleryImage {
    return images[pagerState.currentPage]
}

private fun showCurrentImageSheet(
    showSheet: (GalleryImage?) -> Unit,
    imagesState: State<List<GalleryImage>>,
    pagerState: PagerState,
) {
    // getOrNull passes null to showSheet instead of throwing when the current page is past the end
    // of the list.
    showSheet(imagesState.value.getOrNull(pagerState.currentPage))
}

private fun scrollPagerToImage(
    scope: CoroutineScope,
    pagerState: PagerState,
    imagesState: State<List<GalleryImage>>,
    image: Image,
) {
    scope.launch {
        // Reading without observation keeps this coroutine's one-off lookup from registering as a
        // snapshot read.
        val images = Snapshot.withoutReadObservation { imagesState.value }
        val index = images.indexOfFirst { it.carouselImage.key == image.key }
        pagerState.scrollToPage(index)
    }
}

@Composable
fun GalleryScreenContent(
    imagesState: State<List<GalleryImage>>,
    snackbarState: SnackbarHostState,
    initiallySelectedKey: String,
    showSheet: (GalleryImage?) -> Unit,
    onDismiss: () -> Unit,
    onPageChanged: (position: Int, imageKey: String, pageCount: Int) -> Unit,
) {
    // Starts visible and is the single source for status bars, toolbar, description and carousel
    // visibility.
    val statusBarsVisible = remember { mutableStateOf(true) }
    val isEmpty = rememberDerivedStateOf(imagesState) { isPagesEmpty(imagesState.value) }

    changeStatusBarsVisibility(statusBarsVisible)

    Box(
        modifier = Modifier
            .background(Color.Black)
            .fillMaxSize(),
    ) {
        // The pager and everything derived from it are created only in the non-empty branch, which
        // keeps the direct indexing of the current item from running against an empty list.
        if (isEmpty.value) {
            EmptyToolbar(
                onBackClick = onDismiss,
                modifier = Modifier.align(Alignment.TopCenter),
            )
        } else {
            val scope = rememberCoroutineScope()
            val pagerState = rememberGalleryPager(
                imagesState = imagesState,
                initiallySelectedKey = initiallySelectedKey,
            )
            // The list is read without observation, so the current item follows page changes only
            val currentItem = rememberDerivedStateOf(pagerState) {
                currentPageItem(pagerState, Snapshot.withoutReadObservation { imagesState.value })
            }
            // The current item's entity token is what selects which images the carousel shows.
            val currentEntityToken = rememberDerivedStateOf(pagerState) { itemKey(currentItem.value) }
            val keyImages = rememberDerivedStateOf(currentEntityToken) {
                // Filters the whole current list by the token, so the carousel lists every image
                // that shares the focused item's entity token.
                imagesForSelectedKey(currentEntityToken.value, imagesState.value)
            }

            // Keyed on the pager state, so collection restarts only when a new pager state is
            // created. snapshotFlow emits the current page when it changes; each emission reports
            // the position, the image key or an empty string when it is null, and the list size.
            LaunchedEffect(pagerState) {
                snapshotFlow { pagerState.currentPage }.collect { position ->
                    val currentImages = imagesState.value
                    val current = currentImages[position]
                    onPageChanged(position, current.image.key.orEmpty(), currentImages.size)
                }
            }

            GalleryToolbar(
                visibilityState = statusBarsVisible,
                focusedImage = currentItem,
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .zIndex(1f),
                onBackClick = onDismiss,
                onActionsClick = { showCurrentImageSheet(showSheet, imagesState, pagerState) },
            )

            Dismissible(
                onDismiss = onDismiss,
                content = {
                    HorizontalPager(
                        state = pagerState,
                        modifier = Modifier.fillMaxSize(),
                        beyondViewportPageCount = 1,
                        pageSpacing = 8.dp,
                        key = { imagesState.value[it].getUniqueKey() }
                    ) { page ->
                        val isCurrentPage = rememberDerivedStateOf(page) { page == pagerState.currentPage }
                        // Each page gets a state that is true only while it is the current page;
                        // tapping any image flips the shared visibility, hiding or showing the
                        // toolbar, description, carousel and status bars together.
                        SubsamplingImage(
                            image = imagesState.value[page].image,
                            focusedState = isCurrentPage,
                            onClick = {
                                statusBarsVisible.value = !statusBarsVisible.value
                            }
                        )
                    }
                }
            )

            val hasKeyImages = rememberDerivedStateOf(keyImages) { hasMultiplePages(keyImages.value) }
            // Despite the helper's name, this holds the current item's description, which may be
            // null.
            val description = rememberDerivedStateOf(pagerState) { selectedKey(currentItem.value) }

            ImageDescription(
                visibilityState = statusBarsVisible,
                isCarouselVisible = hasKeyImages,
                descriptionState = description,
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .zIndex(0.9f),
            )

            // A carousel click hands the tapped image to scrollPagerToImage, which moves the pager
            // to the page whose carousel image key matches.
            MaybeImagesCarousel(
                navigationVisibilityState = statusBarsVisible,
                focusedImage = currentItem,
                carouselImages = keyImages,
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .navigationBarsPadding()
                    .padding(bottom = 16.dp)
                    .zIndex(1f),
                onClick = { image ->
                    scrollPagerToImage(scope, pagerState, imagesState, image)
                }
            )

            // A z-index of 1.1 draws the snackbar above the toolbar and carousel at 1 and the
            // description at 0.9, and the navigation bar insets keep it clear of the system
            // navigation.
            StandaloneSnackbarHost(
                snackbarState = snackbarState,
                modifier = Modifier
                    .windowInsetsPadding(WindowInsets.navigationBars)
                    .zIndex(1.1f),
            )
        }
    }
}
