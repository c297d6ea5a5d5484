/*
 * Builds explicit intents that open PdfActivity. One variant opens a remote URL and the other a
 * local file path. Both carry the display name under PDF_NAME.
 */
package pdf.intents

import android.content.Context
import android.content.Intent
import com.belbero.pdf.PdfActivity

object PdfIntents {

    public fun createUrlIntent(context: Context, url: String, name: String, requireAuth: Boolean): Intent {
        val intent = Intent(context, PdfActivity::class.java)
        intent.putExtra("PDF_URL", url)
        // Only the URL intent sets PDF_INTERNAL, always to true, and passes the auth flag. The
        // path intent sets neither extra.
        intent.putExtra("PDF_INTERNAL", true)
        intent.putExtra("PDF_NAME", name)
        intent.putExtra("PDF_REQUIRES_AUTH", requireAuth)
        return intent
    }

    public fun createPathIntent(context: Context, path: String, name: String): Intent {
        val intent = Intent(context, PdfActivity::class.java)
        intent.putExtra("PDF_PATH", path)
        intent.putExtra("PDF_NAME", name)
        return intent
    }
}
