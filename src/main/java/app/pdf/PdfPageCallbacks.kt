/*
 * Holds static handlers for page attach, recycle and detach events that ignore their arguments and
 * do nothing.
 */
package app.pdf

import com.rajat.pdfviewer.PdfRendererView

/** No-op implementations of the [PdfRendererView.StatusCallBack] callbacks. */
internal object PdfPageCallbacks {

    @JvmStatic
    @Suppress("UNUSED_PARAMETER")
    fun onPageAttached(holder: PdfRendererView.StatusCallBack, position: Int, count: Int) = Unit

    @JvmStatic
    fun onPageRecycled(holder: PdfRendererView.StatusCallBack) {
    }

    @JvmStatic
    fun onPageDetached(holder: PdfRendererView.StatusCallBack) = Unit
}
