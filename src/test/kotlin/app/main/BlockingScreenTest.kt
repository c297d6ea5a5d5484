package app.main

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import app.di4.StubApi
import app.model.BlockingInfo
import app.navigation.DeeplinkRegistry
import app.store.IdTokenStore
import com.belbero.model.bootstrap.Blocking
import com.bluelinelabs.conductor.Conductor
import java.time.Duration
import leakcanary.AppWatcher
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
import testing.LaunchedApp

/**
 * A blocked workspace (bootstrap's or login's blocking, here an unpaid one): the root navigator of
 * the main module shows the blocking screen with its reason and help link, and its "switch account"
 * button clears the active user and goes to the main screen.
 */
@RunWith(RobolectricTestRunner::class)
class BlockingScreenTest {

    private val api = StubApi()
    private var launched: ActivityController<AppCompatActivity>? = null
    private var started: LaunchedApp? = null

    @After
    fun stop() {
        launched?.pause()?.stop()?.destroy()
        started?.close()
        api.stop()
    }

    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun unpaidWorkspaceShowsItsReasonAndSwitchesAccount() {
        val koin = api.koin(api.newWorkspaceOwner("boris@example.test"))
        // No browser with custom tabs here: binding its service fails, as on a device without one.
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("android.support.customtabs.action.CustomTabsService")

        val controller = Robolectric.buildActivity(AppCompatActivity::class.java).also { launched = it }
        val activity = controller.get().apply { setTheme(app.R.style.AppTheme) }
        controller.setup()
        if (!AppWatcher.isInstalled) AppWatcher.manualInstall(activity.application, watchersToInstall = emptyList())
        val container = FrameLayout(activity)
        activity.setContentView(container)
        val router = Conductor.attachRouter(activity, container, null)

        val blocked = BlockingInfo(Blocking.NEED_PAY)
        koin.get<DeeplinkRegistry>().findNavigator(blocked)!!.navigate(router, blocked, false)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

        assertTrue(router.backstack.last().controller is BlockingScreen)
        val shown = texts(container)
        assertTrue(shown.toString(), shown.containsAll(listOf(
            activity.getString(app.R.string.blocking_need_pay_title),
            activity.getString(app.R.string.blocking_need_pay_help_title),
        )))
        assertEquals(View.VISIBLE, container.findViewById<View>(app.R.id.help_button)!!.visibility)

        container.findViewById<TextView>(app.R.id.action_button)!!.apply {
            assertEquals(activity.getString(app.R.string.blocking_switch_account), text.toString())
            performClick()
        }
        val store = koin.get<IdTokenStore>()
        api.call { while (store.currentValue().id != -1L || router.backstack.last().controller !is MainScreen) kotlinx.coroutines.delay(20) }
    }

    /** From the launcher: the workspace's blocking in the user's profile opens the blocking screen, and "Switch account" leaves it. */
    @Test
    fun aBlockedWorkspaceOpensOnTheBlockingScreenFromTheLauncher() {
        val token = api.newWorkspaceOwner("vera@example.test").also { api.put(it, "profile", """{"user":{"name":"Vera"}}""") }
        // The server blocks the unpaid workspace (the stand-in's billing is never paid; the test says when it blocks).
        api.server.withState { state -> state.companies.getValue(state.users.getValue(token.id).user.companyId!!).blocking = Blocking.NEED_PAY }
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("android.support.customtabs.action.CustomTabsService")  // no browser, as above
        val app = LaunchedApp(api, token).also { started = it }
        app.waitFor { app.top is BlockingScreen && "The plan has expired" in app.texts() }
        app.tap("Switch account")
        app.waitFor("the blocking screen left for the main screen") { app.top is MainScreen && "The plan has expired" !in app.texts() && "Chats" in app.texts() }
    }
}
