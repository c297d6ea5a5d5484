package app.pdf

import com.rajat.pdfviewer.PdfRendererView

/** No-op implementations of the [PdfRendererView.b_2] callbacks. */
internal object PdfPageCallbacks {

    @JvmStatic
    @Suppress("UNUSED_PARAMETER")
    fun onPageAttached(holder: PdfRendererView.b_2, position: Int, count: Int) = Unit

    @JvmStatic
    fun onPageRecycled(holder: PdfRendererView.b_2) {
    }

    @JvmStatic
    fun onPageDetached(holder: PdfRendererView.b_2) = Unit
}
