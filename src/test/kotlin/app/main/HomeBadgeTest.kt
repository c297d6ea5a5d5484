package app.main

import android.os.Looper
import app.di4.StubApi
import app.model.ItemCategory
import com.belbero.pachca.MainActivity
import com.bluelinelabs.conductor.Router
import com.google.android.material.bottomnavigation.BottomNavigationView
import java.time.Duration
import kotlinx.coroutines.cancel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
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
 * The home tabs' badges: while the app runs, a colleague's message in a new chat with the user is
 * counted by the server, which says so over the socket (unread_counters.updated): MainViewModel asks
 * for the counters again, and the unread count shows as the chats tab's badge.
 */
@RunWith(RobolectricTestRunner::class)
class HomeBadgeTest {

    private val api = StubApi()
    private var activity: ActivityController<MainActivity>? = null

    @After
    fun stop() {
        activity?.pause()?.stop()?.destroy()
        api.scope.cancel()
        api.stop()
    }

    @Test
    fun aColleaguesMessageShowsTheChatsTabBadge() {
        val owner = api.newWorkspaceOwner("olga@example.test")
        api.put(owner, "profile", """{"user":{"name":"Olga"}}""")  // a user without a name is sent to set it up first
        val nick = api.newColleague(owner, "nick@example.test")
        val koin = api.koin(owner)
        api.socketEvents(koin, owner)

        val app = RuntimeEnvironment.getApplication()
        // As the system would: the manifest's content providers (Firebase's).
        createManifestProviders(app)
        ShadowChoreographer.setPaused(true)
        val controller = Robolectric.buildActivity(MainActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName)).also { activity = it }
        val main = controller.setup().get()
        val router = main.javaClass.superclass.getDeclaredMethod("getRouter").let {
            it.isAccessible = true
            it.invoke(main) as Router
        }
        fun tabs() = (router.backstack.lastOrNull()?.controller as? MainScreen)?.view?.findViewById<BottomNavigationView>(com.belbero.pachca.R.id.navigation)
        for (i in 0 until 300) {
            if (tabs() != null) break
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(20)
        }
        assertTrue(router.backstack.map { it.controller }.toString(), tabs() != null)
        assertEquals(null, tabs()!!.getBadge(ItemCategory.DISCUSSIONS.id))

        api.newMessage(nick, api.newChat(nick, "Launch", listOf(owner.id)).id, "Hi")
        for (i in 0 until 300) {
            if (tabs()?.getBadge(ItemCategory.DISCUSSIONS.id) != null) break
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(20)
        }
        assertEquals(1, tabs()?.getBadge(ItemCategory.DISCUSSIONS.id)?.number)
    }
}
