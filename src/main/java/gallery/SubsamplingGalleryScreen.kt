/*
 * Shows a pageable image gallery for a parcelled deeplink, with a bottom sheet of share and save
 * actions for the chosen image. Items come from a GalleryDataSource, built once per screen, and
 * are collected into Compose state. Tapping an image stores it in shared state and expands the
 * sheet, and dismissing the sheet clears it. Page changes report the visible index to the data
 * source. Save and share actions run in mainScope through FileStorage and act only when the result
 * succeeds.
 */
package gallery

import android.os.Bundle
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.ComposeView
import androidx.core.os.BundleCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import app.extensions.android.findAppCompatActivity
import app.navigation.ComposableScreen
import app.navigation.getViewContext
import app.ui.bottomsheet2.BottomSheet
import app.ui.bottomsheet2.rememberBottomSheetState
import attachment.EntityWrapper
import com.bluelinelabs.conductor.changehandler.FadeChangeHandler
import com.bluelinelabs.conductor.ControllerChangeHandler
import com.bluelinelabs.conductor.ControllerChangeType
import gallery.compose.GalleryScreenContent
import gallery.compose.ImageActionsSheet
import kotlinx.coroutines.launch
import storage.FileStorage
import ui.theme.AppTheme

@Suppress("unused")
class SubsamplingGalleryScreen(
    private val deeplink: EntityWrapper
) : ComposableScreen(Bundle().apply {
    /**
     * The "deeplink" key must match the one read by the bundle constructor, so the screen can be
     * rebuilt from its arguments.
     */
    putParcelable("deeplink", deeplink)
}) {

    // Rebuilds the screen from its argument bundle; the !! throws if the bundle holds no
    // EntityWrapper under "deeplink".
    @Suppress("unused")
    constructor(bundle: Bundle) : this(
        deeplink = BundleCompat.getParcelable(bundle, "deeplink", EntityWrapper::class.java)!!
    )

    init {
        // Fades are used for both pushing and popping this screen.
        overridePushHandler(FadeChangeHandler())
        overridePopHandler(FadeChangeHandler())
    }

    private val controller = GalleryDataSource(deeplink, mainJob)
    private val snackbarState = SnackbarHostState()

    override fun onChangeStarted(changeHandler: ControllerChangeHandler, changeType: ControllerChangeType) {
        // Only when the screen is leaving are the system bars shown again; entering changes
        // nothing here.
        if (!changeType.isEnter) {
            activity?.window?.let { window ->
                WindowCompat.getInsetsController(window, window.decorView)
                    .show(WindowInsetsCompat.Type.systemBars())
            }
        }
    }

    override fun composeOn(composeView: ComposeView) {
        composeView.setContent {
            AppTheme {
                // Until the flow first emits, the gallery renders with an empty list.
                val items = controller.itemsFlow.collectAsState(emptyList())
                val sheetState = rememberBottomSheetState()
                // Shared between the sheet and the pager content; null means no image is selected,
                // and the sheet's actions read it.
                val selectedImage = remember { mutableStateOf<GalleryImage?>(null) }
                BottomSheet(
                    state = sheetState,
                    onDismissed = {
                        selectedImage.value = null
                    }
                ) {
                    ImageActionsSheet(
                        state = selectedImage,
                        hideSheet = {
                            sheetState.hide()
                        },
                        onShareClick = {
                            share(it)
                        },
                        onSaveToGalleryClick = {
                            saveToGallery(it)
                        },
                        onSaveToDownloadsClick = {
                            saveToDownloads(it)
                        }
                    )
                }

                // Despite the name, this is the key of the image the pager should open on.
                val title = deeplink.entity.initiallySelectedKey
                GalleryScreenContent(
                    imagesState = items,
                    snackbarState = snackbarState,
                    initiallySelectedKey = title,
                    showSheet = {
                        selectedImage.value = it
                        sheetState.expand()
                    },
                    onDismiss = {
                        router.popController(this)
                    },
                    onPageChanged = { index, visibleTitle, itemsCount ->
                        if (visibleTitle == deeplink.entity.initiallySelectedKey) {
                            // Unlocking happens only while the page whose title equals the
                            // initially selected key is visible. The visible range is then
                            // reported as a single index, so start and end are equal: page 4 of 10
                            // gives (4, 4, 10).
                            controller.unlockIfIdle()
                        }
                        controller.onVisibleRangeChanged(index, index, itemsCount)
                    }
                )
            }
        }
    }

    private fun saveToDownloads(item: GalleryImage) {
        // Returns without action if no activity context can be found, since FileStorage needs it.
        val context = this.getViewContext()?.findAppCompatActivity() ?: return
        // Images without a key cannot be saved and are ignored.
        val key = item.image.key ?: return
        mainScope.launch {
            val result = FileStorage.saveImageToDownloads(key, context)
            // Only a successful save shows a snackbar; a failed result shows nothing.
            if (result.isSuccess) {
                snackbarState.showSnackbar(context.getString(R.string.files_success))
            }
        }
    }

    private fun saveToGallery(item: GalleryImage) {
        val context = this.getViewContext()?.findAppCompatActivity() ?: return
        val key = item.image.key ?: return
        mainScope.launch {
            val result = FileStorage.saveImageToPictures(key, context)
            if (result.isSuccess) {
                snackbarState.showSnackbar(context.getString(R.string.gallery_success))
            }
        }
    }

    // Unlike the save actions, sharing needs no activity context; the intent comes from
    // FileStorage.
    private fun share(item: GalleryImage) {
        val key = item.image.key ?: return
        mainScope.launch {
            val result = FileStorage.createShareFileIntent(key)
            if (result.isSuccess) {
                // getOrThrow cannot throw here because isSuccess was checked first.
                startActivity(result.getOrThrow())
            }
        }
    }
}
