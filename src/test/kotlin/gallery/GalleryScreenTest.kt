package gallery

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.activity.ComponentActivity
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import app.di4.StubApi
import app.navigation.DeeplinkRegistry
import app.repository.MessageRepository
import datapoint.Result
import attachment.AttachmentRef
import attachment.EntityWrapper
import com.bluelinelabs.conductor.Conductor
import io.ktor.client.HttpClient
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.content.TextContent
import java.time.Duration
import leakcanary.AppWatcher
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * A chat's gallery: the deeplink of one of the chat's images goes through the navigator that
 * galleryModule registers to SubsamplingGalleryScreen, which pages the chat's images around it from
 * the stubs/ server, newest first, with the text of the message each came with.
 */
@RunWith(RobolectricTestRunner::class)
class GalleryScreenTest {

    private val api = StubApi()

    @After
    fun stop() = api.stop()

    private fun composeRoot(view: View): RootForTest? = when (view) {
        is RootForTest -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { composeRoot(view.getChildAt(it)) }
        else -> null
    }

    private fun texts(container: View): List<String> =
        composeRoot(container)?.semanticsOwner?.getAllSemanticsNodes(mergingEnabled = false).orEmpty()
            .mapNotNull { node -> node.config.getOrNull(SemanticsProperties.Text)?.joinToString { it.text } }

    private fun image(key: String) =
        """{"name":"$key.png","key":"$key","size":10,"file_type":"image","width":10,"height":10,"thumb_key":null,"elsatro":null}"""

    @Test
    fun theChatsImagesOpenNewestFirst() {
        val token = api.newWorkspaceOwner("ida@example.test")
        val koin = api.koin(token)
        val chat = api.newChat(token, "Photos")
        api.newMessage(token, chat.id, "no image here")
        listOf("first photo" to listOf("a1"), "two more" to listOf("b1", "b2")).forEach { (text, keys) ->
            api.call {
                koin.get<HttpClient>().post("messages?chat_id=${chat.id}") {
                    // As text content, so the client's JSON converter sends the body as it is.
                    setBody(TextContent("""{"message":{"text":"$text","markup":[],"files":[${keys.joinToString { image(it) }}]}}""", ContentType.Application.Json))
                }
            }
        }

        // The server's chat images, which the screen pages through.
        val images = api.call { koin.get<MessageRepository>().getImageAttachments(chat.id, "early", 30, 0L) }
        assertEquals(images.toString(), listOf("b2", "b1", "a1"), (images as Result.Success).value.map { it.attach.key })

        val activityController = Robolectric.buildActivity(ComponentActivity::class.java).setup()
        val activity = activityController.get()
        if (!AppWatcher.isInstalled) AppWatcher.manualInstall(activity.application, watchersToInstall = emptyList())
        val container = FrameLayout(activity)
        activity.setContentView(container)
        val router = Conductor.attachRouter(activity, container, null)

        val newest = images.value.first().attach
        val deeplink = EntityWrapper(AttachmentRef(chat.id, newest.messageId, newest.id, newest.key))
        koin.get<DeeplinkRegistry>().findNavigator(deeplink)!!.navigate(router, deeplink, false)
        val screen = router.backstack.single().controller as SubsamplingGalleryScreen
        // The first page shows the newest image, b2, with its message's text.
        var shown = emptyList<String>()
        for (i in 0 until 200) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            shown = texts(container)
            if ("two more" in shown) break
            Thread.sleep(100)
        }
        assertTrue(shown.toString(), "two more" in shown)
        assertFalse(shown.toString(), "first photo" in shown)
        // Destroying the activity destroys the screen, and with it its data source's loading.
        activityController.pause().stop().destroy()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(screen.isDestroyed)
    }
}
