package app.startup

import android.app.Activity
import android.os.Looper
import app.di4.StubApi
import app.discussions.chats.ChatsScreen
import app.main.MainScreen
import com.bluelinelabs.conductor.Router
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import testing.createManifestProviders

/**
 * A signed-in user's start: with a stored session, the launcher activity's splash logs in
 * (bootstrap from the server) and opens the main screen on its chats tab.
 */
@RunWith(RobolectricTestRunner::class)
class SignedInStartTest {

    private val api = StubApi()

    @After
    fun stop() = api.stop()

    @Test
    fun storedSessionOpensTheMainScreenOnTheChatsTab() {
        val token = api.newWorkspaceOwner("stan@example.test")
        api.put(token, "profile", """{"user":{"name":"Stan"}}""")  // a user without a name is sent to set it up first
        api.newChat(token, "General")
        api.koin(token)

        val app = RuntimeEnvironment.getApplication()
        // As the system would: the manifest's content providers (Firebase's).
        createManifestProviders(app)
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        // Frames come as the test's clock moves, not on their own: while the splash is kept on screen each
        // frame asks for the next, and an idle that advanced the clock itself would never end.
        ShadowChoreographer.setPaused(true)
        val activity = Robolectric.buildActivity(Class.forName(launch.component!!.className).asSubclass(Activity::class.java), launch)
            .setup().get()
        val router = activity.javaClass.superclass.getDeclaredMethod("getRouter").let {
            it.isAccessible = true
            it.invoke(activity) as Router
        }
        fun screens() = router.backstack.map { it.controller }
        repeat(300) {
            if (screens().any { it is MainScreen }) return@repeat
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(100)
        }
        assertTrue(screens().toString(), screens().last() is MainScreen)
        val main = screens().last() as MainScreen
        repeat(100) {
            if (main.childRouters.any { child -> child.backstack.any { it.controller is ChatsScreen } }) return@repeat
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        }
        assertTrue(main.childRouters.flatMap { child -> child.backstack.map { it.controller } }.toString(),
            main.childRouters.any { child -> child.backstack.any { it.controller is ChatsScreen } })
    }
}
