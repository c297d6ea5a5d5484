package app.attachments

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.node.RootForTest
import androidx.core.content.FileProvider
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import app.R
import app.attachment.AttachTask
import app.attachment.DownloadState
import app.attachment.FileCategory
import app.di4.StubApi
import app.navigation.DeeplinkRegistry
import co.quateto.messenger.ChatScreen
import com.bluelinelabs.conductor.Conductor
import deeplink.PlainChatDeeplink
import files.repository.FilesLoader
import io.ktor.client.HttpClient
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.content.TextContent
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import leakcanary.AppWatcher
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.Koin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowNetworkCapabilities
import stubserver.FileRecord
import testing.ScreenHost
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import app.files.getAttachmentDir
import com.belbero.messenger.input.RichMessageInput
import com.belbero.messenger.sender.background.SenderService
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import testing.createManifestProviders

/**
 * A chat's attachments, on the chat screen opened from its link (ChatModule's navigator, the chat's
 * component scope): files picked through the composer's attach menu, their upload to the stub
 * server's presigned storage with its progress, cancel and retry (the actions the composer's
 * attachment row sends to AttachComponent), and a received file downloaded, shared, opened and
 * saved through the attachment actions, the screen showing their dialogs and starting their intents; a
 * video picked from the gallery goes through the video processor (its preview) and is sent with a message.
 */
@RunWith(RobolectricTestRunner::class)
class ChatAttachmentsTest {
    private val stub = StubApi()
    private var activity: ActivityController<ScreenHost>? = null
    private var scopeId: String? = null
    private var koin: Koin? = null

    /**
     * FileProvider keeps each authority's roots in a static map, made from the first test's
     * app folders: every test gets its own, so the map starts empty for it and is left empty.
     */
    private fun forgetFileProviderRoots() =
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()

    @Before
    fun setUp() = forgetFileProviderRoots()

    @After
    fun tearDown() {
        forgetFileProviderRoots()
        activity?.pause()?.stop()?.destroy()
        scopeId?.let { koin?.getScopeOrNull(it)?.close() }
        stub.scope.cancel()
        stub.stop()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))

    /** Idles the main looper until [condition] holds, for at most about a minute. */
    private fun waitFor(condition: () -> Boolean) {
        repeat(3000) {
            if (condition()) return
            idle()
            Thread.sleep(5)
        }
        assertTrue(condition())
    }

    private fun openChat(koin: Koin, chatId: Long): ChatScreen {
        val controller = Robolectric.buildActivity(ScreenHost::class.java).setup().also { activity = it }
        val host = controller.get()
        if (!AppWatcher.isInstalled) AppWatcher.manualInstall(host.application, watchersToInstall = emptyList())
        val router = Conductor.attachRouter(host, host.getContentView(), null)
        val deeplink = PlainChatDeeplink(chatId)
        scopeId = "chat:components:${deeplink.scopeUuid}"
        koin.get<DeeplinkRegistry>().findNavigator(deeplink)!!.navigate(router, deeplink, false)
        idle()
        val screen = router.backstack.last().controller as ChatScreen
        stub.call { screen.viewModel.sendEvents.await() }
        return screen
    }

    /** The device's network: validated Wi-Fi, or none (uploads then wait for it). */
    private fun network(online: Boolean) {
        val connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)!!
        val capabilities = ShadowNetworkCapabilities.newInstance().also {
            if (online) {
                shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
                shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            }
        }
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
        shadowOf(connectivity).networkCallbacks.forEach { it.onCapabilitiesChanged(connectivity.activeNetwork!!, capabilities) }
    }

    /** Every state [task] goes through from now on, until [stub]'s scope ends. */
    private fun states(task: AttachTask): List<DownloadState> =
        CopyOnWriteArrayList<DownloadState>().also { states -> stub.scope.launch(Dispatchers.Unconfined) { task.state.collect { states += it } } }

    @Test
    fun aPickedFileUploadsWithProgressAndIsCancelledOrRetried() {
        val token = stub.newWorkspaceOwner("ann@example.test")
        val chat = stub.newChat(token, "General")
        val koin = stub.koin(token).also { this.koin = it }
        network(online = false)
        val viewModel = openChat(koin, chat.id).viewModel
        val dir = RuntimeEnvironment.getApplication().cacheDir
        fun forms() = stub.server.withState { it.uploadPolicies.size }
        fun attaches() = viewModel.draftState.value!!.attaches

        // Offline, a picked file's upload waits for the network with its presigned form; cancelled
        // from its row, it leaves the composer and its upload stops.
        stub.call { viewModel.attachFiles(listOf(Uri.fromFile(File(dir, "draft.txt").apply { writeText("old draft") })), true) }
        val cancelled = attaches().single()
        waitFor { forms() == 2 }
        assertTrue(cancelled.state.value.toString(), cancelled.state.value is DownloadState.WaitingUpload)
        viewModel.dispatchAction(AttachmentAction.Cancel(cancelled))
        waitFor { cancelled.state.value is DownloadState.Error }
        assertEquals(emptyList<AttachTask>(), attaches())

        // The next file's form expires while it waits: the storage refuses it and the row shows the error.
        val bytes = ByteArray(256 * 1024) { (it % 251).toByte() }
        stub.call { viewModel.attachFiles(listOf(Uri.fromFile(File(dir, "report.bin").apply { writeBytes(bytes) })), true) }
        val task = attaches().single()
        waitFor { forms() == 4 }
        stub.server.withState { it.uploadPolicies.clear() }
        network(online = true)
        waitFor { task.state.value is DownloadState.Error }
        // (The failed upload's job ends just after the error shows: FilesLoader starts no second job for a task while one runs.)
        val jobs = FilesLoader::class.java.getDeclaredField("jobs").apply { isAccessible = true }.get(koin.get<FilesLoader>()) as Map<*, *>
        waitFor { task !in jobs }

        // Retried from the row, it goes up with a fresh form, reporting its progress.
        val states = states(task)
        viewModel.dispatchAction(AttachmentAction.Retry(task))
        waitFor { task.state.value is DownloadState.Processed }
        assertTrue(states.toString(), states.any { it is DownloadState.Uploading && it.progress > 0f && it.progress < 1f })
        assertArrayEquals(bytes, stub.server.withState { it.files[task.key] }!!.bytes)
        assertEquals(listOf(task), attaches())
        assertNull(stub.server.withState { it.files[cancelled.key] })
    }

    @Test
    fun aReceivedFileIsDownloadedThenSharedOpenedAndSaved() {
        val token = stub.newWorkspaceOwner("ann@example.test")
        val chat = stub.newChat(token, "General")
        val koin = stub.koin(token).also { this.koin = it }
        network(online = true)
        // A file sent to the chat from elsewhere: in the storage, and in a message of the chat.
        val bytes = ByteArray(200 * 1024) { (it % 13).toByte() }
        val key = "attaches/files/${token.id}/${java.util.UUID.randomUUID()}/report.txt"
        stub.server.withState { it.files[key] = FileRecord(key, "report.txt", "text/plain", bytes, token.id) }
        stub.call {
            koin.get<HttpClient>().post("messages?chat_id=${chat.id}") {
                setBody(TextContent("""{"message":{"text":"the report","markup":[],"files":[{"name":"report.txt","key":"$key","size":${bytes.size},"file_type":"file","width":null,"height":null,"thumb_key":null,"elsatro":null}]}}""", ContentType.Application.Json))
            }
        }
        val screen = openChat(koin, chat.id)
        val host = activity!!.get()
        val task = stub.call {
            var tasks = emptyList<AttachTask>()
            while (tasks.isEmpty()) {
                tasks = screen.viewModel.reactionHandler.findMessages { it.message.text == "the report" }.flatMap { it.attachTasks }
                delay(20)
            }
            // The list may hold the message twice (as sent and as loaded): one task per key.
            tasks.distinct().single()
        }
        assertTrue(task.state.value.toString(), task.state.value is DownloadState.RemoteOnly)
        fun read(uri: Uri) = host.contentResolver.openInputStream(uri)!!.use { it.readBytes() }

        // Share (the row's menu): the file is downloaded, with its progress in the screen's dialog,
        // then handed to the share sheet.
        val states = states(task)
        screen.viewModel.dispatchAction(AttachmentAction.Share(task))
        waitFor { shadowOf(host).peekNextStartedActivity() != null }
        assertTrue(states.toString(), states.any { it is DownloadState.Downloading })
        assertTrue(ShadowDialog.getShownDialogs().isNotEmpty())
        val share = shadowOf(host).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, share.action)
        assertArrayEquals(bytes, read(share.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!))

        // Open in: the downloaded file goes to the apps that view it.
        screen.viewModel.dispatchAction(AttachmentAction.OpenIn(task))
        waitFor { shadowOf(host).peekNextStartedActivity() != null }
        val view = shadowOf(host).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertArrayEquals(bytes, read(view.data!!))

        // Save to: the file is copied into the device's Downloads (a MediaStore entry named as the file).
        val resolver = shadowOf(host.contentResolver)
        resolver.setNextDatabaseIdForInserts(0)
        val saved = ByteArrayOutputStream()
        resolver.registerOutputStream(Uri.parse("${MediaStore.Downloads.EXTERNAL_CONTENT_URI}/1"), saved)
        screen.viewModel.dispatchAction(AttachmentAction.SaveTo(task))
        waitFor { ShadowToast.getTextOfLatestToast() == host.getString(R.string.export_file_saved) }
        val entry = resolver.insertStatements.last()
        assertEquals(MediaStore.Downloads.EXTERNAL_CONTENT_URI, entry.uri)
        assertEquals("report.txt", entry.contentValues.getAsString(MediaStore.MediaColumns.DISPLAY_NAME))
        assertArrayEquals(bytes, saved.toByteArray())
    }

    private fun composeRoot(view: View): RootForTest? = when (view) {
        is RootForTest -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { composeRoot(view.getChildAt(it)) }
        else -> null
    }

    /** The composer's attach button, then [source] in its sheet. */
    private fun pick(screen: ChatScreen, source: String) {
        val before = ShadowDialog.getShownDialogs().size
        screen.view!!.requireViewById<View>(R.id.composer_attach).performClick()
        fun entry() = ShadowDialog.getShownDialogs().drop(before).filter { it.isShowing }.mapNotNull { composeRoot(it.window!!.decorView) }
            .flatMap { it.semanticsOwner.getAllSemanticsNodes(mergingEnabled = true) }.firstOrNull { node ->
                node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == source } && node.config.getOrNull(SemanticsActions.OnClick) != null
            }
        waitFor { entry() != null }
        entry()!!.config[SemanticsActions.OnClick].action!!.invoke()
    }

    @Test
    fun filesFromTheFileBrowserAndTheCameraAreAttachedToTheComposer() {
        val token = stub.newWorkspaceOwner("ann@example.test")
        val chat = stub.newChat(token, "General")
        val koin = stub.koin(token).also { this.koin = it }
        network(online = false)
        val screen = openChat(koin, chat.id)
        val host = activity!!.get()
        fun attaches() = screen.viewModel.draftState.value!!.attaches

        // The file browser: any type, several at once; the picked file is sent as a file.
        pick(screen, "File")
        waitFor { shadowOf(host).peekNextStartedActivityForResult() != null }
        val browser = shadowOf(host).nextStartedActivityForResult.intent
        val getContent = browser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_GET_CONTENT, getContent.action)
        assertEquals("*/*", getContent.type)
        assertTrue(getContent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false))
        val notes = File(host.cacheDir, "notes.txt").apply { writeText("minutes") }
        shadowOf(host).receiveResult(browser, Activity.RESULT_OK, Intent().setData(Uri.fromFile(notes)))
        waitFor { attaches().size == 1 }
        assertEquals("minutes", attaches().single().getFile()!!.readText())
        assertEquals(true, attaches().single().getUploadInfo()?.sendAsFile)

        // The camera (its permission granted): it writes the photo where the app's intent says.
        shadowOf(host.application).grantPermissions(Manifest.permission.CAMERA)
        pick(screen, "Camera")
        waitFor { shadowOf(host).peekNextStartedActivityForResult() != null }
        val camera = shadowOf(host).nextStartedActivityForResult.intent
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.action)
        val output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
        val photo = ByteArray(1024) { it.toByte() }
        host.contentResolver.openOutputStream(output)!!.use { it.write(photo) }
        shadowOf(host).receiveResult(camera, Activity.RESULT_OK, null)
        waitFor { attaches().size == 2 }
        // A photo, copied into the attachment folders (its preview and compression may replace the copy).
        assertEquals(FileCategory.Image, attaches().last().data.value.type)
        assertEquals(false, attaches().last().getUploadInfo()?.sendAsFile)
        assertTrue(attaches().last().getFile()!!.exists())
        // Their uploads (still waiting for the network) end with the test.
        attaches().forEach { screen.viewModel.dispatchAction(AttachmentAction.Cancel(it)) }
    }

    @Test
    fun aVideoPickedFromTheGalleryGetsItsPreviewAndIsSentWithTheMessage() {
        val token = stub.newWorkspaceOwner("ann@example.test")
        val chat = stub.newChat(token, "General")
        val koin = stub.koin(token).also { this.koin = it }
        network(online = true)
        val app = RuntimeEnvironment.getApplication()
        createManifestProviders(app)
        // The gallery's video (a content URI named clip.mp4) and what the device's media framework reads of
        // the app's copy of it: a 1080p frame and a bitrate above what the video processor keeps.
        val clip = File(app.cacheDir, "clip.mp4").apply { writeBytes(ByteArray(64 * 1024) { it.toByte() }) }
        val copy = File(app.getAttachmentDir("mp4"), "clip.mp4").absolutePath
        ShadowMediaMetadataRetriever.addFrame(copy, 0, Bitmap.createBitmap(1920, 1080, Bitmap.Config.ARGB_8888))
        ShadowMediaMetadataRetriever.addMetadata(copy, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "1920")
        ShadowMediaMetadataRetriever.addMetadata(copy, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "1080")
        ShadowMediaMetadataRetriever.addMetadata(copy, MediaMetadataRetriever.METADATA_KEY_BITRATE, "8000000")
        val screen = openChat(koin, chat.id)
        val host = activity!!.get()

        pick(screen, "Gallery")
        waitFor { shadowOf(host).peekNextStartedActivityForResult() != null }
        val gallery = shadowOf(host).nextStartedActivityForResult.intent
        shadowOf(host).receiveResult(gallery, Activity.RESULT_OK, Intent().setData(FileProvider.getUriForFile(app, "${app.packageName}.fileprovider", clip)))
        waitFor { screen.viewModel.draftState.value!!.attaches.singleOrNull()?.state?.value is DownloadState.Processed }
        val video = screen.viewModel.draftState.value!!.attaches.single()
        assertEquals(FileCategory.Video, video.data.value.type)
        // The preview step (the video processor's first frame) gave a preview and its hash.
        assertTrue(video.getUploadInfo().toString(), video.getUploadInfo()?.previewKey != null && video.getUploadInfo()?.hash != null)

        screen.view!!.requireViewById<RichMessageInput>(R.id.rich_message_input).editText.setText("the demo")
        idle()
        screen.view!!.requireViewById<View>(R.id.composer_send).performClick()
        // The outbox's service, which the app asked for as it came to the front, started as the system does.
        val service = Robolectric.buildService(SenderService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1).get()
        try {
            fun sent() = stub.server.withState { state -> state.messages.values.singleOrNull { it.chatId == chat.id && it.text == "the demo" } }
            waitFor { sent() != null }
            // No codec here: the original is sent, with its preview.
            val file = sent()!!.attaches.single()
            assertEquals(clip.length(), file.size)
            assertEquals(video.getUploadInfo()?.previewKey, file.thumbKey)
        } finally {
            service.onDestroy()
        }
    }
}
