package user.preview

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.activity.ComponentActivity
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import app.di4.StubApi
import app.navigation.DeeplinkRegistry
import app.parcel.UserKeyParcel
import app.repository2.CompanyRepository
import com.belbero.model.user.User
import com.bluelinelabs.conductor.Conductor
import datapoint.Result
import java.time.Duration
import leakcanary.AppWatcher
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The user preview screen as the app opens it for a UserKeyParcel (its registered navigator): the
 * card shows the colleague loaded from the stubs/ server, with the button to message them.
 */
@RunWith(RobolectricTestRunner::class)
class UserScreenTest {

    private val api = StubApi()
    private val activityController = Robolectric.buildActivity(ComponentActivity::class.java)

    @After
    fun stop() {
        // Destroys the screen, which destroys its view model and shared chats data source.
        activityController.pause().stop().destroy()
        api.stop()
    }

    private fun composeRoot(view: View): RootForTest? = when (view) {
        is RootForTest -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { composeRoot(view.getChildAt(it)) }
        else -> null
    }

    private fun texts(view: View): List<String> = composeRoot(view)?.semanticsOwner
        ?.getAllSemanticsNodes(mergingEnabled = false)
        ?.flatMap { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }
        .orEmpty()

    @Test
    fun theScreenShowsTheColleagueFromTheServer() {
        val token = api.newWorkspaceOwner("ida@example.test")
        val koin = api.koin(token)
        // Koin's repositories outlive a test, and each test's stub server hands out the same ids.
        koin.get<com.belbero.repository.chat.ChatRepository>().clear()
        koin.get<app.di5.UserRepository>().clearCaches()
        api.buyLicences(token)
        val jon = api.call { koin.get<CompanyRepository>().inviteEmployee("jon@example.test") } as Result.Success<User>

        // The screen's view model makes its first request on the main thread: wait until the token
        // store holds the session, so the request's headers don't block that thread to read it.
        val tokens = koin.get<app.store.IdTokenStore>()
        val tokenDeadline = System.currentTimeMillis() + 60_000
        while (tokens.currentValue().jwt.isEmpty() && System.currentTimeMillis() < tokenDeadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        }

        val activity = activityController.setup().get()
        if (!AppWatcher.isInstalled) AppWatcher.manualInstall(activity.application, watchersToInstall = emptyList())
        val container = FrameLayout(activity)
        activity.setContentView(container)
        val router = Conductor.attachRouter(activity, container, null)
        val deeplink = UserKeyParcel(jon.value.id)
        koin.get<DeeplinkRegistry>().findNavigator(deeplink)!!.navigate(router, deeplink, false)

        // Idle the looper until the info tab shows the loaded user (a minute at most: CI may be busy).
        val deadline = System.currentTimeMillis() + 60_000
        while ("jon@example.test" !in texts(container) && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(10)
        }
        val shown = texts(container)
        // jon has not signed in yet: the card names him as invited (User.displayName() is empty until he is active).
        assertTrue(shown.toString(), "Invited" in shown)
        assertTrue(shown.toString(), "jon@example.test" in shown)
        assertTrue(shown.toString(), "Message" in shown)
    }
}
