package app.call.setup

import android.content.ComponentName
import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import app.di4.StubApi
import com.belbero.calls.service.CallService
import io.livekit.android.LiveKit
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import testing.LaunchedApp

/** From the launcher: a call's sheet opened and closed without joining puts no one in the call. */
@RunWith(RobolectricTestRunner::class)
class CallSheetFromLauncherTest {
    private val api = StubApi()
    private var app: LaunchedApp? = null
    private var calls: ServiceController<CallService>? = null

    @After
    fun stop() {
        app?.close()
        calls?.destroy()
        api.scope.cancel()
        api.stop()
    }

    /** Chat → call icon → the sheet → Back; the colleague in the call leaves: the room is over, the chat shows no call. */
    @Test
    fun theSheetClosedWithoutJoiningLeavesTheRoomToEndWithTheColleague() {
        val ann = api.newWorkspaceOwner("ann@example.test").also { api.put(it, "profile", """{"user":{"name":"Ann"}}""") }
        val bob = api.newColleague(ann, "bob@example.test")
        val chat = api.newChat(ann, "General", listOf(bob.id))
        // Bob joins a call in the chat from his own device, with the join token the server gives him.
        val answer = Json.parseToJsonElement(api.post(bob, "chats/${chat.id}/video_rooms", "{}")).jsonObject["data"]!!.jsonObject
        val colleague = LiveKit.create(RuntimeEnvironment.getApplication())
        runBlocking { colleague.connect("ws://127.0.0.1:7880", answer["token"]!!.jsonPrimitive.content) }
        val roomId = answer["video_room_id"]!!.jsonPrimitive.content.toLong()

        // As the system: the call service binds (the call button asks it whether a call is on).
        val service = Robolectric.buildService(CallService::class.java).also { calls = it }.create().get()
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(ComponentName(service, CallService::class.java), service.onBind(Intent()))
        val app = LaunchedApp(api, ann).also { this.app = it }
        app.tap("General")
        // The toolbar's call button counts the people in the call.
        fun callCount() = listOf("1", "2").firstOrNull { it in app.texts() }
        app.waitFor("the call going on") { callCount() == "1" }
        app.tapWhere { it.boundsInRoot.top < 300 && it.config.getOrNull(SemanticsProperties.Text)?.map { t -> t.text } == listOf("1") }
        app.waitFor("the call's sheet") { app.top is SetupCallScreen && "Join" in app.texts() }
        (app.activity as ComponentActivity).onBackPressedDispatcher.onBackPressed()
        app.waitFor("the chat again") { app.top !is SetupCallScreen }

        colleague.disconnect()
        app.waitFor("the room over") { api.server.withState { it.videoRooms.getValue(roomId).finished } }
        app.waitFor("no call shown in the chat") { callCount() == null }
    }
}
