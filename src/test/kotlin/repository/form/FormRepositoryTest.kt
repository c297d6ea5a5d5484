/*
 * Submits a form through the Koin-provided FormRepository against the stub server and checks both
 * the Result and the exact JSON body that left the HTTP client. The view record is placed in
 * server state first. An HttpSend interceptor copies each request's text body and then executes
 * the request unchanged, so the body parsed afterwards is the last one sent.
 */
package repository.form

import app.di4.StubApi
import com.belbero.model.form.output.StringArrayBlockOutput
import com.belbero.model.form.output.StringBlockOutput
import datapoint.Result
import io.ktor.client.HttpClient
import io.ktor.client.plugins.HttpSend
import io.ktor.client.plugins.plugin
import io.ktor.http.content.TextContent
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubserver.ViewRecord

/** FormRepository submitting a bot's form (view) to the stubs/ server through the app's API client. */
@RunWith(RobolectricTestRunner::class)
class FormRepositoryTest {

    private val api = StubApi()

    @After
    fun stop() = api.stop()

    @Test
    fun aSubmissionSendsEachBlockUnderItsIdWithTheSubmitUuid() = runBlocking {
        val token = api.newWorkspaceOwner("ann@example.test")
        val koin = api.koin(token)
        // A bot opened the view for Ann (as a button click of hers does).
        api.server.withState { it.views["view-1"] = ViewRecord("view-1", token.id, JsonObject(emptyMap())) }
        var sent: String? = null
        // Overwritten on every request, so the assertions see the last body sent; a body that is
        // not TextContent stores null.
        koin.get<HttpClient>().plugin(HttpSend).intercept { request ->
            sent = (request.body as? TextContent)?.text
            execute(request)
        }
        val repository = koin.get<FormRepository>()

        // Block ids become keys under data, and each output is written by its type: a string for
        // StringBlockOutput, an array for StringArrayBlockOutput.
        val result = repository.submitForm(
            formId = "view-1",
            token = "t-1",
            blocks = mapOf("name" to StringBlockOutput("Ann"), "days" to StringArrayBlockOutput(setOf("mon", "tue"))),
        )

        assertTrue("$result", result is Result.Success)
        val body = Json.parseToJsonElement(sent!!) as JsonObject
        assertEquals("t-1", body["submit_uuid"]!!.jsonPrimitive.content)
        assertEquals("Ann", body["data"]!!.jsonObject["name"]!!.jsonPrimitive.content)
        // setOf keeps insertion order, so the array is expected as mon, then tue.
        assertEquals(listOf("mon", "tue"), body["data"]!!.jsonObject["days"]!!.jsonArray.map { it.jsonPrimitive.content })
    }
}
