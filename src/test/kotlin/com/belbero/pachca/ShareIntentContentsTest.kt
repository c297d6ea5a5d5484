/*
 * Calls SharingHandler.parseShareContents directly on hand-built intents. SEND_MULTIPLE yields the
 * text entry followed by every stream URI. SEND without EXTRA_STREAM falls back to the intent's
 * ClipData, and whitespace-only text is dropped.
 */
package com.belbero.pachca

import android.content.ClipData
import android.content.Intent
import android.net.Uri
import app.chat4.ShareContent
import app.chat4.SharingHandler
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * What MainActivity's share path reads from another app's SEND / SEND_MULTIPLE intent.
 */
@RunWith(RobolectricTestRunner::class)
class ShareIntentContentsTest {

    /**
     * Plain URIs; they are only compared, never opened.
     */
    private val first = Uri.parse("content://media/external/images/1")
    private val second = Uri.parse("content://media/external/images/2")

    @Test
    fun sendMultipleGivesTheTextThenAllStreams() {
        // The text comes before the files in the expected list, so the order of entries is part of
        // the result.
        val intent = Intent(Intent.ACTION_SEND_MULTIPLE)
            .putExtra(Intent.EXTRA_TEXT, "look at these")
            .putParcelableArrayListExtra(Intent.EXTRA_STREAM, arrayListOf(first, second))

        assertEquals(
            listOf(ShareContent.TextContent("look at these"), ShareContent.FilesContent(listOf(first, second))),
            SharingHandler.parseShareContents(intent),
        )
    }

    @Test
    fun sendWithoutStreamExtraTakesTheClipDataAndSkipsBlankText() {
        val intent = Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, "  ")
        // The empty label is irrelevant; only the clip's URI is read, and the "  " text produces
        // no TextContent entry.
        intent.clipData = ClipData.newRawUri("", first)

        assertEquals(listOf(ShareContent.FilesContent(listOf(first))), SharingHandler.parseShareContents(intent))
    }
}
