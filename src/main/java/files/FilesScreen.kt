/*
 * Shows how much storage each file category takes up, as a horizontal distribution chart, a legend
 * and a total size, all drawn from the view model's fileSizes map. The loading flow decides which
 * of the itemCount, actions and panel views are visible. createBinding ties each view id to a
 * binder extension, and each binder subscribes to view-model flows. The view model comes from Koin
 * on first use and is destroyed after the controller's postDestroy. The close button asks the view
 * model to remove all files, with rapid repeat taps ignored.
 */
package files

import android.content.Context
import android.os.SystemClock
import android.view.View
import android.widget.TextView
import androidx.compose.ui.graphics.toArgb
import app.attachment.FileCategory
import app.files.formatSize
import app.navigation.BindableScreen
import app.navigation.finishActivityIfRoot
import bindings.ViewBinder
import bindings.bindVisibility
import com.bluelinelabs.conductor.Controller
import com.google.android.material.appbar.MaterialToolbar
import com.belbero.ui.views.AnalyticsLegendView
import com.belbero.ui.views.HorizontalDistributionView
import dev.chrisbanes.insetter.InsetterApplyTypeDsl
import dev.chrisbanes.insetter.InsetterDsl
import dev.chrisbanes.insetter.applyInsetter
import files.resources.R
import kotlinx.coroutines.flow.combine

class FilesScreen : BindableScreen() {

    /**
     * The lifecycle listener is registered only when the view model is first resolved, so destroy
     * is called only if this property was ever read.
     */
    private val viewModel: FilesViewModel by lazy(LazyThreadSafetyMode.NONE) {
        getKoin().get<FilesViewModel>().also { viewModel ->
            addLifecycleListener(object : Controller.LifecycleListener() {
                override fun postDestroy(controller: Controller) {
                    viewModel.destroy()
                }
            })
        }
    }

    override fun createBinding(): ScreenBinding = bindLayout(R.layout.files_screen) {
        bind<View>(R.id.toolbar) { bindToolbar() }
        bind<View>(R.id.itemCount) { bindItemCount() }
        bind<View>(R.id.actions) { bindActionsVisibility() }
        bind<HorizontalDistributionView>(R.id.distributionChart) { bindDistributionChart() }
        // Legend and total size are extensions on the outer binder because they need its context
        // to resolve strings and format sizes.
        bind<AnalyticsLegendView>(R.id.legend) { this@bindLayout.bindLegend(this) }
        bind<TextView>(R.id.totalSize) { this@bindLayout.bindTotalSize(this) }
        bind<View>(R.id.closeButton) { bindCloseButton() }
        bind<View>(R.id.panel) { bindPanelInsets() }
    }

    private fun ViewBinder<View>.bindCloseButton() {
        view.setOnClickListener(object : View.OnClickListener {
            // Each listener keeps its own timestamp, and starting at 0 lets the first tap through.
            private var lastClickTime: Long = 0
            override fun onClick(v: View?) {
                val currentTime = SystemClock.elapsedRealtime()
                // A tap passes only when more than 300 ms have passed since the last accepted tap:
                // an accepted tap at 10,000 ms blocks one at 10,250 ms and allows one at 10,301
                // ms. Ignored taps do not move the timestamp.
                if (lastClickTime + 300L < currentTime) {
                    lastClickTime = currentTime
                    // The bound view is read before the action runs.
                    this@bindCloseButton.view
                    viewModel.removeAllFiles()
                }
            }
        })
    }

    private fun ViewBinder<View>.bindPanelInsets() {
        view.applyInsetter { this.configureBottomInsets() }
        // combine emits only after both flows have emitted, so the panel shows only once loading
        // is false and the map is empty.
        bindVisibility(viewModel.loading.combine(viewModel.fileSizes) { isLoading, fileSizeMap ->
            !isLoading && fileSizeMap.isEmpty()
        })
    }

    private fun InsetterDsl.configureBottomInsets() {
        // Navigation bar insets become bottom padding, so the panel's content sits above the
        // navigation bar.
        type(navigationBars = true) {
            this.applyBottomPadding()
        }
    }

    private fun InsetterApplyTypeDsl.applyBottomPadding() {
        padding(bottom = true)
    }

    private fun ViewBinder<View>.bindToolbar() {
        view.applyInsetter { this.configureTopInsets() }
        (view as MaterialToolbar).setNavigationOnClickListener(this@FilesScreen::navigateBack)
    }

    private fun InsetterDsl.configureTopInsets() {
        // Status bar insets are applied as padding on the toolbar.
        type(statusBars = true) {
            this.configureStatusBarInsets()
        }
    }

    private fun InsetterApplyTypeDsl.configureStatusBarInsets() {
        padding()
    }

    private fun navigateBack(view: View) {
        // The clicked view is ignored, and the back action goes through the router.
        router.finishActivityIfRoot()
    }

    private fun ViewBinder<View>.bindItemCount() {
        // The itemCount view is visible exactly while loading emits true.
        bindVisibility(data = viewModel.loading)
    }

    private fun ViewBinder<View>.bindActionsVisibility() {
        // This is the opposite of the panel's rule for a finished load: actions appear only for a
        // non-empty map, and while loading both are hidden.
        bindVisibility(viewModel.loading.combine(viewModel.fileSizes) { isLoading, fileSizeMap ->
            !isLoading && fileSizeMap.isNotEmpty()
        })
    }

    private fun ViewBinder<HorizontalDistributionView>.bindDistributionChart() {
        bind(data = viewModel.fileSizes) { fileSizeMap ->
            val total = fileSizeMap.values.sum()
            val segments = fileSizeMap.map { (category, size) ->
                HorizontalDistributionView.DistributionData.Segment(size.toFloat() / total, category.color.toArgb())
            }
            view.data = HorizontalDistributionView.DistributionData(segments)
        }
    }

    private fun ControllerBinder.bindLegend(binder: ViewBinder<AnalyticsLegendView>) {
        binder.bind(data = viewModel.fileSizes) { fileSizeMap ->
            val entries = fileSizeMap.map { (category, size) ->
                AnalyticsLegendView.LegendEntry(resolveTypeName(category, context), context.formatSize(size), category.color.toArgb())
            }
            binder.view.setLegend(entries)
        }
    }

    private fun ControllerBinder.bindTotalSize(binder: ViewBinder<TextView>) {
        binder.bind(data = viewModel.fileSizes) { fileSizeMap ->
            val total = fileSizeMap.values.sum()
            binder.view
                .text = context.getString(R.string.total_size, context.formatSize(total))
        }
    }

    /**
     * Resolves the display name string for the given [category].
     *
     * @param category the [FileCategory] to resolve.
     * @param context the context used to resolve the string resource.
     * @return the category label.
     */
    private fun resolveTypeName(category: FileCategory, context: Context): String {
        // The when is used as an expression with no else branch, so it must cover every
        // FileCategory. Adding a category fails to compile until it is mapped here.
        val resId = when (category) {
            FileCategory.AlmostCode -> R.string.file_type_web_code
            FileCategory.Archive -> R.string.file_type_archive
            FileCategory.Audio -> R.string.file_type_audio
            FileCategory.Database -> R.string.file_type_database
            FileCategory.Doc -> R.string.file_type_document
            FileCategory.Executable -> R.string.file_type_executable
            FileCategory.Image -> R.string.file_type_image
            FileCategory.Other -> R.string.file_type_other
            FileCategory.PDF -> R.string.file_type_pdf
            FileCategory.Presentation -> R.string.file_type_presentation
            FileCategory.Tables -> R.string.file_type_spreadsheet
            FileCategory.Text -> R.string.file_type_text
            FileCategory.Video -> R.string.file_type_video
        }
        return context.getString(resId)
    }

}
