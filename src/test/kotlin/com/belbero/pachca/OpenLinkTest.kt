package com.belbero.pachca

import android.content.Intent
import android.net.Uri
import android.os.Looper
import app.deeplink.createDeeplinkIntent
import app.di4.StubApi
import app.call.setup.SetupCallScreen
import app.main.MainScreen
import co.quateto.messenger.ChatScreen
import com.belbero.model.bootstrap.IdToken
import com.bluelinelabs.conductor.Router
import deeplink.PlainChatDeeplink
import java.time.Duration
import kotlin.reflect.KClass
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowChoreographer
import testing.createManifestProviders

/**
 * A chat's call link opened with the app (an ACTION_VIEW intent that the system resolves to MainActivity):
 * once the signed-in start has reached the main screen, the chat opens over it (the chat
 * navigator) and the call's setup sheet over the chat (the calls module's navigator, no room yet). The app's
 * own deeplink intent (a notification's tap) opens its chat the same way.
 */
@RunWith(RobolectricTestRunner::class)
class OpenLinkTest {

    private val api = StubApi()
    private var launched: ActivityController<MainActivity>? = null

    @After
    fun stop() {
        launched?.pause()?.stop()?.destroy()
        api.stop()
    }

    /** Starts MainActivity with [intent], as the system does; its router. */
    private fun launch(intent: Intent): Router {
        val app = RuntimeEnvironment.getApplication()
        // As the system would: the manifest's content providers (Firebase's).
        createManifestProviders(app)
        // As in SignedInStartTest: frames come as the test's clock moves while the splash is kept on screen.
        ShadowChoreographer.setPaused(true)
        // A link is handed to the activity that the system finds for it (the manifest's VIEW filter).
        if (intent.component == null) assertEquals(MainActivity::class.java.name, app.packageManager.resolveActivity(intent, 0)?.activityInfo?.name)
        val controller = Robolectric.buildActivity(MainActivity::class.java, intent.setClass(app, MainActivity::class.java)).also { launched = it }
        val activity = controller.setup().get()
        return activity.javaClass.superclass.getDeclaredMethod("getRouter").let {
            it.isAccessible = true
            it.invoke(activity) as Router
        }
    }

    private fun Router.waitForTop(screen: KClass<*>) {
        val end = System.currentTimeMillis() + 60_000
        while (!screen.isInstance(backstack.lastOrNull()?.controller) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(50)
        }
    }

    private fun signedIn(email: String): IdToken {
        val token = api.newWorkspaceOwner(email)
        api.put(token, "profile", """{"user":{"name":"Olga"}}""")  // a user without a name is sent to set it up first
        return token
    }

    @Test
    fun callLinkOpensTheChatAndTheCallSetupOverTheMainScreen() {
        val token = signedIn("olga@example.test")
        val chat = api.newChat(token, "Roadmap")
        api.koin(token)

        val router = launch(Intent(Intent.ACTION_VIEW, Uri.parse("http://127.0.0.1:8080/chats/${chat.id}/call")))
        router.waitForTop(SetupCallScreen::class)
        val screens = router.backstack.map { it.controller }
        assertEquals(screens.toString(), listOf(MainScreen::class, ChatScreen::class, SetupCallScreen::class),
            screens.takeLast(3).map { it::class })
        val opened = screens[screens.size - 2].args.getParcelable("deeplink", PlainChatDeeplink::class.java)!!
        assertEquals(chat.id, opened.chatId)
        assertEquals(chat.id, screens.last().args.getLong("ARG_CHAT_ID"))
    }

    /** The app's own deeplink intent (what a notification's tap sends), for the signed-in user. */
    @Test
    fun deeplinkIntentOpensItsChatOverTheMainScreen() {
        val token = signedIn("oleg@example.test")
        val chat = api.newChat(token, "Standup")
        api.koin(token)

        val app = RuntimeEnvironment.getApplication()
        val router = launch(createDeeplinkIntent(PlainChatDeeplink(chat.id), app, userId = token.id))
        router.waitForTop(ChatScreen::class)
        val screens = router.backstack.map { it.controller }
        assertEquals(screens.toString(), listOf(MainScreen::class, ChatScreen::class), screens.takeLast(2).map { it::class })
        assertEquals(chat.id, screens.last().args.getParcelable("deeplink", PlainChatDeeplink::class.java)!!.chatId)
    }
}
