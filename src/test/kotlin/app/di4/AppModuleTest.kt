/*
 * Uses the Koin started by the application to check two registrations. A UrlDeeplink must resolve
 * to a DeeplinkLauncher, which, given a Conductor router on a bare activity, starts an ACTION_VIEW
 * intent for the link's uri. An INFO ReceivedMessage dispatched through Koin must end up as one
 * notification carrying its title.
 */
package app.di4

import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.FrameLayout
import app.chat4.DeeplinkLauncher
import app.links.UrlDeeplink
import app.navigation.DeeplinkRegistry
import bridge.dispatchAsync
import com.bluelinelabs.conductor.Conductor
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import messaging.ReceivedMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.dsl.module
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The app module's registries, as the app starts them: deeplinks to their navigators, pushes to their bridges. */
@RunWith(RobolectricTestRunner::class)
class AppModuleTest {

    @Test
    fun aLinkDeeplinkLeavesTheAppThroughTheExternalLauncher() {
        val link = UrlDeeplink(Uri.parse("https://example.test/page"))
        val navigator = GlobalContext.get().get<DeeplinkRegistry>().findNavigator(link)
        assertTrue(navigator is DeeplinkLauncher)

        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Conductor needs a router attached to a container in the activity. A FrameLayout set as
        // the content view serves, with no saved state passed.
        val router = Conductor.attachRouter(activity, FrameLayout(activity).also(activity::setContentView), null)
        navigator!!.navigate(router, link, false)

        val started = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals(link.uri, started.data)
    }

    @Test
    fun anInfoPushIsShownAsANotification() = runBlocking {
        val app = RuntimeEnvironment.getApplication()
        ReceivedMessage(mapOf("category" to "INFO", "title" to "Hello", "text" to "News"), "raw")
            .dispatchAsync(GlobalContext.get())

        // The bridge posts from its own scope, so the notification is waited for.
        val manager = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        val deadline = System.currentTimeMillis() + 10_000
        // Polls every 20 ms for at most 10 s. If nothing is posted, the assertion below fails with
        // an empty list.
        while (manager.allNotifications.isEmpty() && System.currentTimeMillis() < deadline) delay(20)
        val shown = manager.allNotifications
        // Comparing the titles as a list also fails if the push is shown more than once.
        assertEquals(listOf("Hello"), shown.map { shadowOf(it).contentTitle.toString() })
    }
}
