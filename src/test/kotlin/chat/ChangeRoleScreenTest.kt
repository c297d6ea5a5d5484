/*
 * Drives ChangeRoleScreen inside a Conductor router against the stub server. One test makes a
 * member an admin and reads the role back through ChatRepository. The other opens the screen
 * before the user is in the chat and expects its error view; the error's retry button then shows
 * the form once she has been added. Helpers build a started, themed activity with a router, and
 * pump the main looper while the stub server answers on other threads.
 */
package chat

import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import android.widget.RadioButton
import android.widget.TextView
import androidx.activity.ComponentActivity
import app.chat.role.ChangeRoleScreen
import app.di4.StubApi
import app.repository2.CompanyRepository
import com.belbero.ui.views.EmptyView
import com.belbero.model.chat.ChatRole
import com.belbero.repository.chat.ChatRepository
import com.bluelinelabs.conductor.Conductor
import com.bluelinelabs.conductor.Router
import com.bluelinelabs.conductor.RouterTransaction
import com.google.android.material.button.MaterialButton
import datapoint.Result
import java.time.Duration
import kotlinx.coroutines.runBlocking
import leakcanary.AppWatcher
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The change-role screen (its view model from chat.module): a member made admin, saved on the server. */
@RunWith(RobolectricTestRunner::class)
class ChangeRoleScreenTest {
    /**
     * There is one stub server per test instance, and stop() shuts it down after each test.
     */
    private val api = StubApi()

    @After
    fun stop() = api.stop()

    /**
     * Ten rounds of 500 ms of virtual main-looper time plus a real 100 ms sleep, so both posted UI
     * work and replies that arrive off the main thread get time to land. Unlike waitFor, it checks
     * no condition.
     */
    private fun idle() = repeat(10) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        Thread.sleep(100)
    }

    /** A router in a started activity's window, as the app's own activity gives its screens. */
    private fun router(): Router {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        // The guard installs AppWatcher only once per process, with no watchers, so a second test
        // does not install it again.
        if (!AppWatcher.isInstalled) AppWatcher.manualInstall(activity.application, watchersToInstall = emptyList())
        activity.setTheme(com.google.android.material.R.style.Theme_MaterialComponents_Light_NoActionBar)
        val container = FrameLayout(activity)
        activity.setContentView(container)
        // A null saved state means the router starts with an empty backstack.
        return Conductor.attachRouter(activity, container, null)
    }

    private fun waitFor(what: String, done: () -> Boolean) {
        // Up to 60 rounds, about 6 s of real sleep and 30 s of looper time, before the final
        // assertion fails with `what` as its message.
        repeat(60) {
            if (done()) return
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
            Thread.sleep(100)
        }
        assertTrue(what, done())
    }

    @Test
    fun aMemberMadeAdminIsSavedOnTheServer() {
        val token = api.newWorkspaceOwner("ann@example.test")
        val koin = api.koin(token)
        val chat = api.newChat(token, "General")
        api.buyLicences(token)
        // Licences are bought before the invitation. The cast fails the test if the invitation
        // returns anything other than Result.Success.
        val bob = (runBlocking { koin.get<CompanyRepository>().inviteEmployee("bob@example.test") } as Result.Success).value
        api.post(token, "chats/${chat.id}/members", """{"user_ids":[${bob.id}]}""")

        val router = router()
        router.setRoot(RouterTransaction.with(ChangeRoleScreen(bob.id, chat.id)))
        // The same screen is also the root, so one controller is left after saving; the final
        // backstack assertion counts on that.
        router.pushController(RouterTransaction.with(ChangeRoleScreen(bob.id, chat.id)))
        idle()
        // last() is the pushed copy, whose view is checked below.
        val screen = router.backstack.last().controller.view!!

        assertEquals(bob.displayName(), screen.requireViewById<TextView>(BindingIds.userName).text.toString())
        assertTrue(screen.requireViewById<RadioButton>(BindingIds.roleMember).isChecked)
        val admin = screen.requireViewById<RadioButton>(BindingIds.roleAdmin)
        assertEquals(View.VISIBLE, admin.visibility)
        admin.performClick()
        screen.requireViewById<View>(BindingIds.confirm).performClick()
        idle()

        // The role is read back through the repository rather than the screen, so the check covers
        // what the server stored. single() fails unless exactly one membership comes back.
        val role = runBlocking { koin.get<ChatRepository>().fetchMemberships(chat.id, listOf(bob.id)) }.data?.single()?.role
        assertEquals(ChatRole.ADMIN, role)
        // Saved, the screen closes: the one beneath it is left.
        assertEquals(1, router.backstackSize)
    }

    /** Opened on Bob's chat before Bob adds her, Amy's screen shows its error; its action, tapped once she is in, shows the form alone. */
    @Test
    fun theErrorGoesWhenItsRetryLoadsTheForm() {
        val token = api.newWorkspaceOwner("amy@example.test")
        // Called for its side effect; the returned Koin is not kept.
        api.koin(token)
        // Bob creates the chat, so Amy, the owner of token, is not a member and the screen's first
        // load is expected to fail.
        val bob = api.newColleague(token, "bob@example.test")
        val chat = api.newChat(bob, "Plans")

        val router = router()
        router.setRoot(RouterTransaction.with(ChangeRoleScreen(bob.id, chat.id)))
        // The views are looked up right after setRoot, without idling; only their visibility is
        // polled below.
        val screen = router.backstack.last().controller.view!!
        val error = screen.requireViewById<EmptyView>(BindingIds.emptyView)
        val content = screen.requireViewById<View>(BindingIds.content)
        waitFor("the error") { error.visibility == View.VISIBLE }

        // Bob adds Amy on the server before the retry, so the reload can succeed.
        api.post(bob, "chats/${chat.id}/members", """{"user_ids":[${token.id}]}""")
        (0 until error.childCount).map { error.getChildAt(it) }.filterIsInstance<MaterialButton>().single().performClick()
        waitFor("the form") { content.visibility == View.VISIBLE }

        assertEquals(View.GONE, error.visibility)
    }
}
