/*
 * Builds PdfActivity from PdfIntents' URL and path intents. For a URL, requestHeaders depends on
 * requireAuth: with auth it holds the Bearer token and the user id from IdTokenStore, without it
 * no headers. For a local file that is not a PDF, set-up shows the corrupted-PDF toast and
 * finishes the activity, after the title and the view are already in place.
 */
package com.belbero.pdf

import android.os.Looper
import app.store.IdTokenStore
import java.time.Duration
import com.belbero.model.bootstrap.IdToken
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import pdf.intents.PdfIntents

/** Opening a PDF attachment: the intents that the attachment actions build open the PDF screen. */
@RunWith(RobolectricTestRunner::class)
class PdfActivityTest {

    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun aServerPreviewIsFetchedWithTheUsersTokenOnlyWhenItNeedsAuth() {
        val tokens = GlobalContext.get().get<IdTokenStore>()
        // Token id 42 and jwt "jwt-1"; both should appear in the auth headers below.
        runBlocking { tokens.replaceData(IdToken(42L, "jwt-1")) }
        // The store's state follows its file a moment later.
        val deadline = System.currentTimeMillis() + 10_000
        // Same polling as elsewhere: advance the main looper in 10 ms steps for up to 10 seconds
        // until currentValue reflects the new token.
        while (tokens.currentValue().jwt != "jwt-1" && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        }

        // Built without setup(): requestHeaders is read from the activity without running its
        // lifecycle.
        val withAuth = Robolectric.buildActivity(PdfActivity::class.java,
            PdfIntents.createUrlIntent(context, "http://127.0.0.1/files/a.pdf", "Report.pdf", requireAuth = true)).get()
        // With requireAuth, the headers are the Bearer jwt and the token's id as "user-id".
        assertEquals(mapOf("Authorization" to "Bearer jwt-1", "user-id" to "42"), withAuth.requestHeaders())

        // A presigned URL is fetched as it is.
        val presigned = Robolectric.buildActivity(PdfActivity::class.java,
            PdfIntents.createUrlIntent(context, "http://127.0.0.1/files/a.pdf", "Report.pdf", requireAuth = false)).get()
        // Without requireAuth, the map is empty.
        assertEquals(emptyMap<String, String>(), presigned.requestHeaders())
    }

    @Test
    fun aDownloadedFileThatIsNoPdfIsReportedAndTheScreenCloses() {
        // Plain text under a .pdf name, so opening it fails as a PDF.
        val file = File(context.cacheDir, "report.pdf").apply { writeText("not a pdf") }
        val activity = Robolectric.buildActivity(PdfActivity::class.java,
            PdfIntents.createPathIntent(context, file.path, "Report.pdf")).setup().get()

        // The title comes from the intent's display name, not from the file path.
        assertEquals("Report.pdf", activity.title)
        assertTrue(activity.pdfView.parent != null)
        assertEquals(context.getString(app.R.string.error_pdf_corrupted), ShadowToast.getTextOfLatestToast())
        // The activity finishes itself after reporting the error.
        assertTrue(activity.isFinishing)
    }
}
