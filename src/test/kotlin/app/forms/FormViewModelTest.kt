/*
 * Runs two bot-form flows against the stub server using the app's own Koin graph. The first test
 * sends a button click over a live socket, waits for FormStore to emit the form the stub bot
 * opens, fills its required text field through FormViewModel, submits it, and checks the answer
 * the server stored. The second test puts a files form into FormStore directly, feeds it a picked
 * file, waits for the upload, and reads the submit body caught by an HttpSend interceptor. Both
 * tests poll flows under timeouts while the main looper is pumped.
 */
package app.forms

import actions2.EmptyAction
import app.message.buttons.MessageButton
import app.messenger.component.CommonMessageComponent
import app.store.ProfileStore
import com.belbero.model.form.blocks.TextInputBlock
import com.belbero.socket.ButtonsTracker
import com.belbero.socket.SocketClient
import forms.FormAction
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import okhttp3.OkHttpClient
import org.koin.core.context.loadKoinModules
import org.koin.core.qualifier.named
import org.koin.dsl.module
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Looper
import java.time.Duration
import app.di4.StubApi
import com.belbero.model.form.FormData
import com.belbero.model.form.blocks.FilesBlock
import com.belbero.model.form.output.AttachArrayBlockOutput
import com.belbero.socket.FormStore
import io.ktor.client.HttpClient
import io.ktor.client.plugins.HttpSend
import io.ktor.client.plugins.plugin
import io.ktor.http.content.TextContent
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.parameter.parametersOf
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import stubserver.callWhileLooping
import java.io.File

/** A bot's form with a files field: the picked file goes up through FilesLoader's presigned upload, the submit sends its key. */
@RunWith(RobolectricTestRunner::class)
class FormViewModelTest {

    /**
     * This is a shared stub server, and stop() cancels its scope before stopping it.
     */
    private val api = StubApi()

    /**
     * Only the first test sets this, so stop() closes a socket only when one was opened.
     */
    private var socket: SocketClient? = null

    @After
    fun stop() {
        // closeSocket returns a Job, and joining it makes the close finish before the scope is
        // cancelled and the server stops.
        socket?.let { client -> runBlocking { client.closeSocket().join() } }
        api.scope.cancel()
        api.stop()
    }

    @Test
    fun aFormABotOpensOnAButtonClickIsFilledSubmittedAndAnswered() {
        val token = api.newWorkspaceOwner("bob@example.test")
        val chat = api.newChat(token, "General")
        // The message id is read from the stub's JSON reply, and it later becomes the id carried
        // by the clicked button.
        val messageId = Json.parseToJsonElement(api.newMessage(token, chat.id, "Report, please")).jsonObject["id"]!!.jsonPrimitive.content.toLong()
        // The bot answers the button "report" with a form of one required field.
        api.server.withState { it.botViews["report"] = Json.parseToJsonElement(
            """{"title":"Report","close_text":"Close","submit_text":"Send","blocks":[{"type":"input","name":"summary","label":"Summary","required":true}]}""") as JsonObject }
        val koin = api.koin(token)
        // socket_url names port 8080; the app's "socket" OkHttp client is sent on to the stub's port.
        val transport = koin.get<OkHttpClient>(named("socket")).newBuilder().addInterceptor { chain ->
            chain.proceed(chain.request().newBuilder().url(chain.request().url.newBuilder().port(api.server.port).build()).build())
        }.build()
        // This must happen before SocketClient is first resolved, so that the client is built on
        // the redirected transport.
        loadKoinModules(module { single(named("socket")) { transport } })
        val me = api.profile(token)
        runBlocking { koin.get<ProfileStore>().replaceData(me) }
        val client = koin.get<SocketClient>().also { socket = it }
        // The tracker of clicked buttons listens on the socket (the app has it from the chat's list on).
        koin.get<ButtonsTracker>()
        // The test waits for the client to report it is connected and then for the server to list
        // the user as online. This way the button click is not sent before the server can push the
        // form back.
        api.call { client.connectionState().first { it } }
        api.call { while (!api.server.isOnline(me.id)) delay(20) }
        // The form is shown from FormStore's events (as MainActivity pushes FormScreen for each).
        val formStore = koin.get<FormStore>()
        // The collector starts, and its subscription is awaited, before the click, so that the
        // form event is not emitted while no one is listening.
        val shown = api.scope.async { formStore.formEvents.first() }
        api.call { formStore.formEvents.subscriptionCount.first { it > 0 } }

        // The button name "report" matches the botViews key set above, and messageId ties the
        // click to the stub message.
        api.call { CommonMessageComponent().handleButton(MessageButton.ActionButton("report", false, "Report", messageId)) }
        val formId = api.call { shown.await() }
        val viewModel = koin.get<FormViewModel> { parametersOf(formId) }
        // The form data arrives as a FormDataAction, and single() asserts that the form holds
        // exactly the one input block.
        val block = api.call { (viewModel.formAction.first { it is FormAction.FormDataAction } as FormAction.FormDataAction).formData.blocks.single() as TextInputBlock }
        viewModel.updateStringOutput(block, "All done")
        // Submitting is held back until the required summary has text, so the test waits for the
        // flow to turn true.
        api.call { viewModel.canBeSubmittedFlow.first { it } }
        val answer = api.scope.async { viewModel.effectsFlow.first() }
        api.call { viewModel.effectsFlow.subscriptionCount.first { it > 0 } }
        viewModel.submit()

        // The main looper's clock runs at the wall clock's pace here: the app waits 5 s for the callback.
        repeat(6000) { if (!answer.isCompleted) { Thread.sleep(10); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10)) } }
        // The loop allows 6,000 rounds of 10 ms, which is about a minute of both wall time and
        // looper time before the answer is declared missing.
        assertTrue("no answer", answer.isCompleted)
        assertEquals(EmptyAction, runBlocking { answer.await() })
        // The server keeps submitted values for each view id, keyed by block name, so "summary"
        // holds the typed text.
        assertEquals("All done", api.server.withState { it.views.getValue(formId).submitted!!["summary"]!!.jsonPrimitive.content })
        viewModel.destroy()
    }

    @Test
    fun aPickedFileIsUploadedAndItsKeyIsSubmitted() {
        val koin = api.koin(api.newWorkspaceOwner("ann@example.test"))
        // The device's network is validated Wi-Fi, so FilesLoader's upload does not wait for one
        val connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)!!
        val capabilities = ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
            shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        }
        // The capabilities are set for the active network and also pushed to every callback
        // already registered, so listeners registered earlier see the validated Wi-Fi too, not
        // only later queries.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
        shadowOf(connectivity).networkCallbacks.forEach { it.onCapabilitiesChanged(connectivity.activeNetwork!!, capabilities) }
        val sent = mutableListOf<String>()
        // Every body that is TextContent is recorded before the request goes out, so the submit
        // request can be found later, and other bodies are skipped by the cast.
        koin.get<HttpClient>().plugin(HttpSend).intercept { request ->
            (request.body as? TextContent)?.text?.let { sent += it }
            execute(request)
        }
        val block = FilesBlock(type = "file", name = "scans", label = "Scans", required = true)
        // The form is put into FormStore under an id the test picks, so no bot or socket is
        // needed, and the view model is then built for that same id.
        runBlocking { koin.get<FormStore>().putForm("view-1", FormData("Report", listOf(block), "Close", "Send")) }
        val viewModel = koin.get<FormViewModel> { parametersOf("view-1") }
        val picked = File(RuntimeEnvironment.getApplication().cacheDir, "scan.txt").apply { writeText("page one") }

        viewModel.updateFilesOutput(block, listOf(Uri.fromFile(picked)))

        // This waits up to 60 s for three things in turn: the "scans" output gets a task, the task
        // reports its attachment, and the form becomes submittable. On a timeout, the error lists
        // each task's state.
        val task = api.scope.callWhileLooping {
            withTimeoutOrNull(60_000) {
                val task = viewModel.outputsFlow.first { (it["scans"] as? AttachArrayBlockOutput)?.value?.isNotEmpty() == true }
                    .let { (it["scans"] as AttachArrayBlockOutput).value.single() }
                task.state.first { it.hasAttach }
                viewModel.canBeSubmittedFlow.first { it }
                task
            }
        } ?: error("not attached: ${(viewModel.outputsFlow.value["scans"] as? AttachArrayBlockOutput)?.value?.map { it.state.value }}")
        // The stub keeps uploads by key, so the task's key finds the bytes the server received.
        val stored = api.server.withState { it.files[task.key] }
        // The copy in the attachment folder went up under the presigned key, its file name in place of ${'$'}{filename}
        assertTrue(task.key, task.key.startsWith("attaches/files/") && task.key.endsWith("/" + task.getFile()!!.name))
        assertArrayEquals("page one".toByteArray(), stored!!.bytes)

        viewModel.submit()
        // The submit request is recognised by the submit_uuid in its body, and its data maps each
        // block name to its values, here the uploaded file keys.
        api.scope.callWhileLooping { withTimeout(30_000) { while (sent.none { "submit_uuid" in it }) delay(20) } }
        val body = Json.parseToJsonElement(sent.first { "submit_uuid" in it }) as JsonObject
        assertEquals(listOf(task.key), body["data"]!!.jsonObject["scans"]!!.jsonArray.map { it.jsonPrimitive.content })
        viewModel.destroy()
    }
}
