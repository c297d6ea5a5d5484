package app.forms

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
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

    private val api = StubApi()

    @After
    fun stop() = api.stop()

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
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
        shadowOf(connectivity).networkCallbacks.forEach { it.onCapabilitiesChanged(connectivity.activeNetwork!!, capabilities) }
        val sent = mutableListOf<String>()
        koin.get<HttpClient>().plugin(HttpSend).intercept { request ->
            (request.body as? TextContent)?.text?.let { sent += it }
            execute(request)
        }
        val block = FilesBlock(type = "file", name = "scans", label = "Scans", required = true)
        runBlocking { koin.get<FormStore>().putForm("view-1", FormData("Report", listOf(block), "Close", "Send")) }
        val viewModel = koin.get<FormViewModel> { parametersOf("view-1") }
        val picked = File(RuntimeEnvironment.getApplication().cacheDir, "scan.txt").apply { writeText("page one") }

        viewModel.updateFilesOutput(block, listOf(Uri.fromFile(picked)))

        val task = api.scope.callWhileLooping {
            withTimeoutOrNull(60_000) {
                val task = viewModel.outputsFlow.first { (it["scans"] as? AttachArrayBlockOutput)?.value?.isNotEmpty() == true }
                    .let { (it["scans"] as AttachArrayBlockOutput).value.single() }
                task.state.first { it.hasAttach }
                viewModel.canBeSubmittedFlow.first { it }
                task
            }
        } ?: error("not attached: ${(viewModel.outputsFlow.value["scans"] as? AttachArrayBlockOutput)?.value?.map { it.state.value }}")
        val stored = api.server.withState { it.files[task.key] }
        // The copy in the attachment folder went up under the presigned key, its file name in place of ${'$'}{filename}
        assertTrue(task.key, task.key.startsWith("attaches/files/") && task.key.endsWith("/" + task.getFile()!!.name))
        assertArrayEquals("page one".toByteArray(), stored!!.bytes)

        viewModel.submit()
        api.scope.callWhileLooping { withTimeout(30_000) { while (sent.none { "submit_uuid" in it }) delay(20) } }
        val body = Json.parseToJsonElement(sent.first { "submit_uuid" in it }) as JsonObject
        assertEquals(listOf(task.key), body["data"]!!.jsonObject["scans"]!!.jsonArray.map { it.jsonPrimitive.content })
        viewModel.destroy()
    }
}
