package com.belbero.calls

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import app.call.CallRepository
import app.call.setup.SetupCallViewModel
import app.calls.screen.CallViewModel
import app.calls.service.CallServiceBinder
import app.calls.users.CallParticipantsScreen
import app.di4.StubApi
import app.navigation.DeeplinkRegistry
import call.CallScreen
import call.room.ConnectionState
import chats.ChatKey
import com.belbero.calls.service.CallService
import com.belbero.model.bootstrap.IdToken
import com.bluelinelabs.conductor.Conductor
import com.bluelinelabs.conductor.Router
import com.twilio.audioswitch.AudioDevice
import datapoint.Result
import io.livekit.android.LiveKit
import io.livekit.android.events.DisconnectReason
import io.livekit.android.room.Room
import io.livekit.android.room.participant.Participant
import io.livekit.android.room.track.Track
import java.time.Duration
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import loaders.chat.UserTask
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.Koin
import org.koin.core.context.GlobalContext
import org.koin.core.parameter.parametersOf
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowDialog
import testing.ScreenHost

/**
 * The call's activity as the app opens it (a chat link with a room, the notification's tap), before
 * LiveKit's room connects (the tests further down: once connected): bound to the call service, the chat and
 * the room loaded from the stubs/ server, and the screen's sheets.
 */
@RunWith(RobolectricTestRunner::class)
class CallActivityTest {
    private val api = StubApi()
    private val application: Application = RuntimeEnvironment.getApplication()
    private val activities = mutableListOf<ActivityController<*>>()
    private val notifications = application.getSystemService(NotificationManager::class.java)

    /** The running call service's state (the real service sets it from LiveKit's room). */
    private val serviceState = MutableStateFlow<ConnectionState>(ConnectionState.Connecting)

    @After
    fun tearDown() {
        // Destroying CallActivity closes the call's scope, which unbinds its view model.
        activities.reversed().forEach { it.pause().stop().destroy() }
        api.stop()
    }

    /** Runs the main looper until [done] holds or about 30 seconds passed. */
    private fun idleUntil(done: () -> Boolean) {
        repeat(300) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            if (done()) return
            Thread.sleep(10)
        }
    }

    private fun composeRoot(view: View): RootForTest? = when (view) {
        is RootForTest -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { composeRoot(view.getChildAt(it)) }
        else -> null
    }

    private fun sheetRows(): List<SemanticsNode> =
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView?.let(::composeRoot)
            ?.semanticsOwner?.getAllSemanticsNodes(mergingEnabled = true).orEmpty()

    private fun SemanticsNode.text() = config.getOrNull(SemanticsProperties.Text).orEmpty().joinToString { it.text }

    private fun click(rows: List<SemanticsNode>, text: String) =
        rows.first { it.text() == text && it.config.getOrNull(SemanticsActions.OnClick) != null }
            .config[SemanticsActions.OnClick].action!!.invoke()

    private class Call(val koin: Koin, val chatId: Long, val roomId: Long)

    /** A call started in a new chat on the stub server, its service bound to [serviceState]. */
    private fun startCall(): Call {
        val owner = api.newWorkspaceOwner("ann@example.test")
        val chat = api.newChat(owner, "General")
        val koin = api.koin(owner)
        val token = api.call { koin.get<CallRepository>().loadVideoRoomToken(chat.id) } as Result.Success
        shadowOf(application).setComponentNameAndServiceForBindService(
            ComponentName(application, CallService::class.java), CallServiceBinder(serviceState) { null })
        return Call(koin, chat.id, token.data.roomId)
    }

    private fun open(intent: Intent): CallActivity =
        Robolectric.buildActivity(CallActivity::class.java, intent).also { activities += it }.setup().get()

    private fun CallActivity.router(): Router = Conductor.attachRouter(this, getContentView(), null)

    @Test
    fun aChatLinkWithARoomOpensTheCallUntilItEnds() {
        val call = startCall()

        // The calls module's navigator opens a chat link with a room in CallActivity.
        val host = Robolectric.buildActivity(ScreenHost::class.java).also { activities += it }.setup().get()
        val link = ChatKey(call.chatId, call.roomId)
        call.koin.get<DeeplinkRegistry>().findNavigator(link)!!
            .navigate(Conductor.attachRouter(host, host.getContentView(), null), link, false)
        val intent = shadowOf(application).nextStartedActivity
        assertEquals(CallActivity::class.java.name, intent.component?.className)

        val activity = open(intent)
        val root = activity.router().backstack.single().controller
        assertTrue(root.toString(), root is CallScreen)
        // The call's view model has the chat (the toolbar's name) and the room from the server.
        val viewModel = call.koin.getScope("call:${call.chatId}").get<CallViewModel>()
        idleUntil { viewModel.chatState.value != null && viewModel.videoRoom.value != null }
        assertEquals("General", viewModel.chatState.value?.name)
        assertEquals(call.roomId, viewModel.videoRoom.value?.id)

        // Hanging up goes to the call service.
        viewModel.leave()
        val started = generateSequence { shadowOf(application).nextStartedService }.toList()
        assertTrue(started.toString(), started.any {
            it.component?.className == CallService::class.java.name && it.action == "com.belbero.calls.ACTION_HANG_UP"
        })

        // The activity follows the bound service: when the call ends, it closes.
        assertFalse(activity.isFinishing)
        serviceState.value = ConnectionState.Failed(DisconnectReason.CLIENT_INITIATED)
        idleUntil { activity.isFinishing }
        assertTrue(activity.isFinishing)
    }

    @Test
    fun callOptionsOpenTheParticipantsOfTheCall() {
        val call = startCall()
        // As the ongoing-call notification's tap opens it.
        val activity = open(CallActivity.createIntent(application, call.chatId, call.roomId))
        val router = activity.router()
        val screen = router.backstack.single().controller as CallScreen

        screen.showCallOptions(activity, UserTask(1), false) {}
        idleUntil { sheetRows().any { it.text() == "Participants" } }
        click(sheetRows(), "Participants")

        idleUntil { router.backstack.size == 2 }
        val participants = router.backstack.last().controller
        assertTrue(participants.toString(), participants is CallParticipantsScreen)
        assertEquals(call.chatId, participants.args.getLong("ARG_CHAT_ID"))
        assertEquals(call.roomId, participants.args.getLong("ARG_ROOM_ID"))
    }

    @Test
    fun theAudioSheetListsTheDevicesAndSelectsOne() {
        val call = startCall()
        val activity = open(CallActivity.createIntent(application, call.chatId, call.roomId))
        val screen = activity.router().backstack.single().controller as CallScreen
        // The devices' constructors are internal to the audio switch library.
        val earpiece = AudioDevice.Earpiece::class.java.getConstructor().newInstance()
        val speaker = AudioDevice.Speakerphone::class.java.getConstructor().newInstance()
        var picked: AudioDevice? = null

        screen.audioDevices(activity, earpiece, listOf(earpiece, speaker)) { picked = it }
        idleUntil { sheetRows().any { it.text() == "Speaker" } }
        val rows = sheetRows()
        assertEquals(listOf("Audio output", "Phone", "Speaker"), rows.map { it.text() }.filter { it.isNotEmpty() })
        // The device in use is the one marked.
        val marks = rows.mapNotNull { it.config.getOrNull(SemanticsProperties.Selected) }
        assertEquals(listOf(true, false), marks)

        click(rows, "Speaker")
        idleUntil { !ShadowDialog.getLatestDialog().isShowing }
        assertSame(speaker, picked)
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
    }

    // ---- Once the room connects: the call service's own room joins the LiveKit stand-in's call
    // (stubs/io/livekit/android, stublivekit) with the stub server's join token. ----

    /** The Compose content of [view], laid out as a frame would (Robolectric draws none here). */
    private fun nodes(view: View?): List<SemanticsNode> = view?.let(::composeRoot)
        ?.also { it.measureAndLayoutForTest() }?.semanticsOwner?.getAllSemanticsNodes(mergingEnabled = true).orEmpty()

    private fun texts(view: View?) = nodes(view).flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty().map { t -> t.text } }

    /** Taps the call control labelled [label] (its round button stands just above the label). */
    private fun tapControl(view: View, label: String) {
        val all = nodes(view)
        all.take(all.indexOfFirst { it.text() == label }).last { it.config.getOrNull(SemanticsActions.OnClick) != null }
            .config[SemanticsActions.OnClick].action!!.invoke()
    }

    private class ConnectedCall(val service: ServiceController<CallService>, val activity: CallActivity, val colleague: Room, val owner: IdToken, val roomId: Long) {
        val view: View get() = activity.window.decorView
        /** Ann as Bob's room sees her (what Bob's tile of Ann shows). */
        val annAtBob: Participant get() = colleague.remoteParticipants.values.single()
    }

    private fun Participant.muted(source: Track.Source) =
        trackPublications.values.firstOrNull { it.source == source }?.muted ?: true

    /** Ann starts a call in a chat with Bob, who joins it too; the call screen once it shows both. */
    private fun joinCall(): ConnectedCall {
        val owner = api.newWorkspaceOwner("ann@example.test")
        val bob = api.newColleague(owner, "bob@example.test")
        val chat = api.newChat(owner, "General", listOf(bob.id))
        val koin = api.koin(owner)
        shadowOf(application).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)
        // The system: the service the app starts, bound where the app binds it.
        val service = Robolectric.buildService(CallService::class.java).create()
        shadowOf(application).setComponentNameAndServiceForBindService(
            ComponentName(application, CallService::class.java), service.get().onBind(Intent()))

        // The chat's call sheet: joining starts the call service with the join token.
        val setup = koin.get<SetupCallViewModel> { parametersOf(chat.id) }
        api.call { setup.roomTokenState.filterNotNull().first() }
        api.call { setup.chatState.filterNotNull().first() }
        api.call { setup.connect().join() }
        val started = shadowOf(application).nextStartedService
        service.withIntent(started).startCommand(0, 1)

        // Bob joins from his own device with his join token.
        val answer = api.post(bob, "chats/${chat.id}/video_rooms", "{}")
        val token = Json.parseToJsonElement(answer).jsonObject["data"]!!.jsonObject["token"]!!.jsonPrimitive.content
        val colleague = LiveKit.create(application)
        runBlocking { colleague.connect("ws://127.0.0.1:7880", token) }

        // The setup sheet opens the call screen once the service is connected.
        val roomId = started.getLongExtra("com.belbero.calls.EXTRA_ROOM_ID", -1)
        val call = ConnectedCall(service, open(CallActivity.createIntent(application, chat.id, roomId)), colleague, owner, roomId)
        idleUntil { texts(call.view).containsAll(listOf("ann", "bob")) }
        return call
    }

    @Test
    fun aCallFromAChatShowsAnnAndBob() {
        val call = joinCall()
        // Each tile names its participant once joined: Ann's own and Bob's.
        assertTrue(texts(call.view).toString(), texts(call.view).containsAll(listOf("ann", "bob")))
        assertEquals(listOf(call.owner.id.toString()), call.colleague.remoteParticipants.keys.map { it.value })
    }

    @Test
    fun microphoneAndCameraControlsChangeTheTiles() {
        val call = joinCall()
        assertTrue(call.annAtBob.muted(Track.Source.MICROPHONE))

        tapControl(call.view, "Microphone")
        idleUntil { !call.annAtBob.muted(Track.Source.MICROPHONE) }
        assertFalse(call.annAtBob.muted(Track.Source.MICROPHONE))

        tapControl(call.view, "Camera")
        idleUntil { !call.annAtBob.muted(Track.Source.CAMERA) }
        assertFalse(call.annAtBob.muted(Track.Source.CAMERA))

        tapControl(call.view, "Microphone")
        idleUntil { call.annAtBob.muted(Track.Source.MICROPHONE) }
        assertTrue(call.annAtBob.muted(Track.Source.MICROPHONE))
        // The muting reached the service too: its notification offers to unmute.
        val shown = shadowOf(notifications).allNotifications.single()
        assertTrue(shown.actions.map { it.title.toString() }.toString(), shown.actions.any { it.title == "Unmute" })
    }

    @Test
    fun theParticipantsListOfAConnectedCall() {
        val call = joinCall()
        val router = call.activity.router()
        (router.backstack.single().controller as CallScreen).showCallOptions(call.activity, UserTask(call.owner.id), false) {}
        idleUntil { sheetRows().any { it.text() == "Participants" } }
        click(sheetRows(), "Participants")

        val list = { (router.backstack.last().controller as? CallParticipantsScreen)?.view }
        idleUntil { texts(list()).containsAll(listOf("ann", "bob")) }
        assertTrue(texts(list()).toString(), texts(list()).containsAll(listOf("ann", "bob")))
    }

    @Test
    fun leavingEndsTheCallTheServiceAndItsNotification() {
        val call = joinCall()
        assertEquals(1, shadowOf(notifications).allNotifications.size)

        tapControl(call.view, "Leave")
        // The system hands the service the hang-up the screen sent.
        var hangUp: Intent? = null
        idleUntil {
            hangUp = generateSequence { shadowOf(application).nextStartedService }
                .lastOrNull { it.action == "com.belbero.calls.ACTION_HANG_UP" } ?: hangUp
            hangUp != null
        }
        call.service.withIntent(hangUp!!).startCommand(0, 2)

        idleUntil { call.activity.isFinishing }
        assertTrue(call.activity.isFinishing)
        assertTrue(shadowOf(call.service.get()).isStoppedBySelf)
        assertTrue(shadowOf(notifications).allNotifications.isEmpty())
        // Bob is alone in the call, as the app reads its room; when he leaves too, the room has ended.
        assertTrue(call.colleague.remoteParticipants.isEmpty())
        val rooms = GlobalContext.get().get<CallRepository>()
        assertEquals(1, (api.call { rooms.retrieveVideoRoomById(call.roomId, force = true) } as Result.Success).data.currentMembersCount)
        call.colleague.disconnect()
        assertFalse((api.call { rooms.retrieveVideoRoomById(call.roomId, force = true) } as Result.Success).data.isInProgress)
    }

    @Test
    fun hangingUpACallStillConnecting() {
        shadowOf(application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // A call whose join token the media server does not know (one of an earlier run).
        val start = Intent(application, CallService::class.java)
            .putExtra("com.belbero.calls.EXTRA_TOKEN", "not-a-token")
            .putExtra("com.belbero.calls.EXTRA_ROOM_ID", 3L)
            .putExtra("com.belbero.calls.EXTRA_CHAT_ID", 5L)
            .putExtra("com.belbero.calls.EXTRA_CHAT_NAME", "Team")
        val service = Robolectric.buildService(CallService::class.java, start).create().startCommand(0, 1)
        // The "Connecting to the call" notification's Hang Up, before the call connected.
        service.withIntent(Intent(application, CallService::class.java).setAction("com.belbero.calls.ACTION_HANG_UP"))
            .startCommand(0, 2)

        idleUntil { shadowOf(service.get()).isStoppedBySelf }
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
        assertTrue(shadowOf(notifications).allNotifications.isEmpty())
    }
}
