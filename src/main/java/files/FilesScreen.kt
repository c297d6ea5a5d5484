package files

import Z4.d_2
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
import bindings.bindFlow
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
     * LazyThreadSafetyMode.NONE assumes the view model is only touched from the main thread. The
     * destroy callback is registered on first access, so it exists only once the view model has
     * been created.
     */
    private val viewModel: FilesViewModel by lazy(LazyThreadSafetyMode.NONE) {
        getKoin().get<FilesViewModel>().also { viewModel ->
            addCallback(object : d_2.e_2() {
                override fun k(controller: d_2) {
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
        bind<AnalyticsLegendView>(R.id.legend) { this@bindLayout.bindLegend(this) }
        bind<TextView>(R.id.totalSize) { this@bindLayout.bindTotalSize(this) }
        bind<View>(R.id.closeButton) { bindCloseButton() }
        bind<View>(R.id.panel) { bindPanelInsets() }
    }

    private fun ViewBinder<View>.bindCloseButton() {
        view.setOnClickListener(object : View.OnClickListener {
            // Starts at 0, so the first click passes the check.
            private var lastClickTime: Long = 0
            override fun onClick(v: View?) {
                val currentTime = SystemClock.elapsedRealtime()
                // Clicks within 300 ms of the last accepted one are dropped, so a double tap
                // clears files once. elapsedRealtime is monotonic, so wall-clock changes cannot
                // block or repeat the action.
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
        // The panel shows only when loading is finished and there are no files. It is the inverse
        // of the actions row, and while loading both are hidden.
        bindFlow(viewModel.loading.combine(viewModel.childJob) { isLoading, fileSizeMap ->
            !isLoading && fileSizeMap.isEmpty()
        })
    }

    private fun InsetterDsl.configureBottomInsets() {
        type(navigationBars = true) {
            this.applyBottomPadding()
        }
    }

    private fun InsetterApplyTypeDsl.applyBottomPadding() {
        i(bottom = true)
    }

    private fun ViewBinder<View>.bindToolbar() {
        view.applyInsetter { this.configureTopInsets() }
        (view as MaterialToolbar).setNavigationOnClickListener(this@FilesScreen::navigateBack)
    }

    private fun InsetterDsl.configureTopInsets() {
        type(statusBars = true) {
            this.configureStatusBarInsets()
        }
    }

    private fun InsetterApplyTypeDsl.configureStatusBarInsets() {
        h()
    }

    /**
     * The unused view parameter lets this serve as a click-listener method reference.
     */
    private fun navigateBack(view: View) {
        router.finishActivityIfRoot()
    }

    private fun ViewBinder<View>.bindItemCount() {
        bindFlow(flow = viewModel.loading)
    }

    private fun ViewBinder<View>.bindActionsVisibility() {
        bindFlow(viewModel.loading.combine(viewModel.childJob) { isLoading, fileSizeMap ->
            !isLoading && fileSizeMap.isNotEmpty()
        })
    }

    private fun ViewBinder<HorizontalDistributionView>.bindDistributionChart() {
        bind(flow = viewModel.childJob) { fileSizeMap ->
            val total = fileSizeMap.values.sum()
            // Each segment is that category's share of the total: sizes 30 and 10 give 0.75 and
            // 0.25. An empty map yields no segments, so no division happens.
            val segments = fileSizeMap.map { (category, size) ->
                HorizontalDistributionView.DistributionData.Segment(size.toFloat() / total, category.color.toArgb())
            }
            view.setData(HorizontalDistributionView.DistributionData(segments))
        }
    }

    private fun ControllerBinder.bindLegend(binder: ViewBinder<AnalyticsLegendView>) {
        // Legend entries follow the same map order and colours as the chart segments, so the two
        // line up.
        binder.bind(flow = viewModel.childJob) { fileSizeMap ->
            val entries = fileSizeMap.map { (category, size) ->
                AnalyticsLegendView.LegendEntry(resolveTypeName(category, context), formatSize(context, size), category.color.toArgb())
            }
            binder.view.setLegend(entries)
        }
    }

    private fun ControllerBinder.bindTotalSize(binder: ViewBinder<TextView>) {
        binder.bind(flow = viewModel.childJob) { fileSizeMap ->
            val total = fileSizeMap.values.sum()
            binder.view
                .text = context.getString(R.string.total_size, formatSize(context, total))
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
        // Exhaustive when, so a new category fails to compile until it gets a label.
        val resId = when (category) {
            FileCategory.WebCodeType -> R.string.file_type_web_code
            FileCategory.ArchiveType -> R.string.file_type_archive
            FileCategory.AudioType -> R.string.file_type_audio
            FileCategory.DatabaseType -> R.string.file_type_database
            FileCategory.DocumentType -> R.string.file_type_document
            FileCategory.ExecutableType -> R.string.file_type_executable
            FileCategory.ImageType -> R.string.file_type_image
            FileCategory.OtherType -> R.string.file_type_other
            FileCategory.PdfType -> R.string.file_type_pdf
            FileCategory.PresentationType -> R.string.file_type_presentation
            FileCategory.SpreadsheetType -> R.string.file_type_spreadsheet
            FileCategory.TextType -> R.string.file_type_text
            FileCategory.VideoType -> R.string.file_type_video
        }
        return context.getString(resId)
    }

}
