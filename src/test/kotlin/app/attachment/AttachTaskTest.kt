/*
 * Exercises AttachTask directly, with no server. It checks the key built from the template, the
 * state moving from waiting to uploading to processed, an error cleared by tryCancel, and toAttach
 * built from local data alone. A TemporaryFolder rule gives each test fresh files and removes them
 * afterwards.
 */
package app.attachment

import com.belbero.model.attachment.Attach
import com.belbero.model.attachment.AttachType
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** An attachment's upload task: picked file, upload progress, server attach, cancel/retry. */
@RunWith(RobolectricTestRunner::class)
class AttachTaskTest {

    @get:Rule
    val tmp = TemporaryFolder()

    @Test
    fun uploadOfAPickedFileEndsWithTheServerAttach() = runBlocking {
        val file = tmp.newFile("my report.pdf").apply { writeText("%PDF-1.4") }

        // The backslash stops Kotlin interpolation, so the template literally holds ${filename}.
        // The space in "my report.pdf" comes out as %20.
        val task = AttachTask("uploads/42/\${filename}", file, FileCategory.findByExtension(file.extension), null)
        // The raw key's placeholder gets the encoded file name.
        assertEquals("uploads/42/my%20report.pdf", task.key)
        assertTrue(task.state.value is DownloadState.WaitingUpload)

        // Progress of 0.5 moves the task to Uploading, carrying that value.
        task.updateDownloadProgress(0.5f)
        assertEquals(0.5f, (task.state.value as DownloadState.Uploading).progress)

        val attach = Attach(id = 7L, key = task.key, name = file.name, attachType = AttachType.FILE, size = file.length())
        task.setAttach(attach)
        // After setAttach the state is Processed with the same file and attach, and
        // awaitUploadedAttach returns that attach.
        assertEquals(DownloadState.Processed(file, attach, null), task.state.value)
        assertEquals(attach, task.awaitUploadedAttach())
    }

    @Test
    fun failedUploadIsRetriedFromItsError() {
        val file = tmp.newFile("photo.jpg").apply { writeBytes(ByteArray(10)) }
        val task = runBlocking { AttachTask("k/\${filename}", file, FileCategory.Image, ProcessingOptions()) }

        // On this task, resetProgress leaves the state as Error.
        task.resetProgress()
        assertTrue(task.state.value is DownloadState.Error)
        // Cancelling an error resolves it: the file is still there, so the upload can start again.
        assertTrue(task.tryCancel())
        assertTrue(task.state.value is DownloadState.WaitingUpload)
        // A task that is not in error is not cancelled.
        assertTrue(!task.tryCancel())
    }

    @Test
    fun aTaskWithoutAnUploadedAttachBuildsOneFromItsData() = runBlocking {
        val file = tmp.newFile("notes.txt").apply { writeText("hello") }
        val task = AttachTask("files/\${filename}", file, FileCategory.findByExtension("txt"), ProcessingOptions(sendAsFile = true))

        val attach = task.toAttach()
        // With no uploaded attach, the id is -1 and the key is resolved from the template. The
        // size is the file's length: "hello" is 5 bytes.
        assertEquals(-1L, attach.id)
        assertEquals("files/notes.txt", attach.key)
        assertEquals(5L, attach.size)
        // A txt file sent with sendAsFile = true gets the FILE type.
        assertEquals(AttachType.FILE, attach.attachType)
    }
}
