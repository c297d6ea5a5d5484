package com.belbero.pdf

import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.lifecycle.lifecycleScope
import app.R
import app.store.IdTokenStore
import com.rajat.pdfviewer.HeaderData
import com.rajat.pdfviewer.PdfRendererView
import java.io.File
import org.koin.core.component.KoinComponent
import org.koin.core.component.get

/**
 * The PDF screen that `pdf.intents.PdfIntents` opens: the pages of a downloaded file
 * ([EXTRA_PATH]) or of a document on the server ([EXTRA_URL], fetched with the signed-in user's
 * token when [EXTRA_REQUIRES_AUTH] is set) in the PDF viewer library's [PdfRendererView], titled
 * with [EXTRA_NAME]. A document that cannot be read or rendered is reported and the screen closes.
 */
class PdfActivity : ComponentActivity(), KoinComponent {

    lateinit var pdfView: PdfRendererView
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        pdfView = PdfRendererView(this)
        setContentView(pdfView)
        pdfView.statusListener = object : PdfRendererView.StatusCallBack {
            override fun onError(error: Throwable) = showError()
        }
        title = intent.getStringExtra(EXTRA_NAME)

        val path = intent.getStringExtra(EXTRA_PATH)
        val url = intent.getStringExtra(EXTRA_URL)
        when {
            path != null -> runCatching { pdfView.initWithFile(File(path)) }.onFailure { showError() }
            url != null -> pdfView.initWithUrl(url, HeaderData(requestHeaders()), lifecycleScope, lifecycle)
            else -> finish()
        }
    }

    private fun showError() {
        Toast.makeText(this, R.string.error_pdf_corrupted, Toast.LENGTH_LONG).show()
        finish()
    }

    /** The headers the document is fetched with: the user's token and id where the URL needs them. */
    fun requestHeaders(): Map<String, String> {
        if (!intent.getBooleanExtra(EXTRA_REQUIRES_AUTH, false)) return emptyMap()
        val token = get<IdTokenStore>().currentValue()
        return buildMap {
            if (token.jwt.isNotEmpty()) put("Authorization", "Bearer ${token.jwt}")
            if (token.id > 0) put("user-id", token.id.toString())
        }
    }

    companion object {
        const val EXTRA_URL = "PDF_URL"
        const val EXTRA_PATH = "PDF_PATH"
        const val EXTRA_NAME = "PDF_NAME"
        const val EXTRA_INTERNAL = "PDF_INTERNAL"
        const val EXTRA_REQUIRES_AUTH = "PDF_REQUIRES_AUTH"
    }
}
