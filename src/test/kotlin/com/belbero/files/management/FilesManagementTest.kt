/*
 * Checks the storage screen under Robolectric, with the files database from the global Koin
 * container as the state the test and the screen share. A 2 KB image is inserted before the
 * activity is built, so the screen finds it when it loads. The test then advances the main looper
 * until the actions show, checks the legend's single row, clicks the clear button, and reads the
 * database back to confirm it is empty.
 */
package com.belbero.files.management

import android.os.Looper
import android.view.View
import android.widget.TextView
import app.attachment.FileCategory
import com.belbero.ui.views.AnalyticsLegendView
import java.io.File
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import storage.FilesDatabase

/**
 * The storage screen (the profile tab's "storage" row): it lists the downloaded files' sizes by
 * category, and its button clears them.
 */
@RunWith(RobolectricTestRunner::class)
class FilesManagementTest {

    private val context = RuntimeEnvironment.getApplication()

    /**
     * Advances the main looper's clock in 10 ms steps until the condition holds or 10 seconds of
     * wall time pass. It does not fail on timeout; the assertions after it do.
     */
    private fun idleUntil(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        }
    }

    @Test
    fun downloadedFilesAreListedByCategoryAndCleared() {
        // 2048 zero bytes give the file a real, non-zero size to be counted.
        val image = File(context.cacheDir, "photo.jpg").apply { writeBytes(ByteArray(2048)) }
        val files = GlobalContext.get().get<FilesDatabase>()
        // Blocks until the row is stored, so it is in place before the activity is built and
        // starts loading.
        runBlocking { files.insert("key-1", null, FileCategory.Image, image, null) }

        val activity = Robolectric.buildActivity(FilesManagementActivity::class.java).setup().get()
        val actions = activity.findViewById<View>(app.R.id.actions)!!
        // The actions view turning visible is the signal that loading has finished.
        idleUntil { actions.visibility == View.VISIBLE }

        val legend = activity.findViewById<AnalyticsLegendView>(app.R.id.legend)!!
        // Only one category was inserted, so the legend holds exactly one row.
        assertEquals(1, legend.childCount)
        val row = legend.getChildAt(0) as AnalyticsLegendView.LegendView
        assertEquals(context.getString(app.R.string.file_type_image), row.title.toString())

        // The button drops clicks within 300 ms of the clock's start (its last click time starts at 0).
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        activity.findViewById<View>(app.R.id.closeButton)!!.performClick()
        val panel = activity.findViewById<TextView>(app.R.id.panel)!!
        // After the click the panel replaces the actions, so the panel is waited on and the
        // actions are then checked to be gone.
        idleUntil { panel.visibility == View.VISIBLE }
        assertEquals(View.GONE, actions.visibility)
        // An empty size-by-type map means every stored file was removed.
        assertEquals(emptyMap<String, Long>(), runBlocking { files.getSizeByType() })
    }
}
