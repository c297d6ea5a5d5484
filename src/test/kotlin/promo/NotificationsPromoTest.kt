/*
 * Drives the sign-in hand-off by hand on a bare AppCompatActivity: a Conductor router is attached
 * to a FrameLayout, the wrapped initial route is sent through the Koin-provided DeeplinkRegistry,
 * and the promo's Compose button is found by its semantics text and clicked. Notifications are
 * switched off on the shadow NotificationManager before the route is wrapped. The permission
 * request that the click produces is read back from the shadow activity and answered as granted.
 * The main looper is then stepped until MainScreen tops the back stack.
 */
package promo

import android.Manifest
import android.app.NotificationManager
import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import app.di4.StubApi
import app.login2.wrapIfUnsupported
import app.main.MainScreen
import app.model.InitialRoute
import app.navigation.DeeplinkRegistry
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * Signing in while the app may not post notifications: the route into the app is wrapped, so the
 * notifications promo comes first; its button asks for the permission and, once answered, goes on
 * to the main screen.
 */
@RunWith(RobolectricTestRunner::class)
class NotificationsPromoTest {

    private val api = StubApi()
    /**
     * Kept so the teardown can take the activity through pause, stop and destroy; if the test
     * fails before building it, the field stays null and the safe calls skip that teardown.
     */
    private var launched: ActivityController<AppCompatActivity>? = null

    @After
    fun stop() {
        launched?.pause()?.stop()?.destroy()
        api.stop()
    }

    /**
     * Depth-first search of the view tree for the first Compose root, so semantics can be read
     * without a Compose test rule; null while no Compose content is attached.
     */
    private fun composeRoot(view: View): RootForTest? = when (view) {
        is RootForTest -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { composeRoot(view.getChildAt(it)) }
        else -> null
    }

    @Test
    fun promoAsksForThePermissionThenOpensTheApp() {
        val koin = api.koin(api.newWorkspaceOwner("nina@example.test"))
        val controller = Robolectric.buildActivity(AppCompatActivity::class.java).also { launched = it }
        // The theme is set on the created but not yet set-up activity, so views inflated later
        // resolve the app's theme attributes.
        val activity = controller.get().apply { setTheme(app.R.style.AppTheme) }
        controller.setup()
        // Guarded so a later test in the same process does not install LeakCanary's watcher a
        // second time; no watchers are installed.
        if (!AppWatcher.isInstalled) AppWatcher.manualInstall(activity.application, watchersToInstall = emptyList())
        // Notifications are turned off before the route is wrapped, the state in which the promo
        // is expected to come first.
        shadowOf(activity.getSystemService(NotificationManager::class.java)).setNotificationsEnabled(false)
        val container = FrameLayout(activity)
        activity.setContentView(container)
        val router = Conductor.attachRouter(activity, container, null)

        // What the sign-in hands on (LoginComponent), as it opens the app.
        val next = InitialRoute().wrapIfUnsupported(activity)
        // The navigator is looked up by the route object itself; the !! fails the test at once if
        // none is registered for it.
        koin.get<DeeplinkRegistry>().findNavigator(next)!!.navigate(router, next, false)
        // One second of main-looper time lets the router push the screen and Compose lay it out
        // before the back stack is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertTrue(router.backstack.last().controller is NotificationsPromoScreen)

        // Merged semantics let the button's label match on the clickable node itself; the label is
        // compared with the string resource, not a literal.
        val continueButton = composeRoot(container)!!.semanticsOwner.getAllSemanticsNodes(mergingEnabled = true).first {
            it.config.getOrNull(SemanticsProperties.Text)?.joinToString { t -> t.text } == activity.getString(app.R.string.notifications_promo_button)
        }
        // Calls the click handler directly instead of dispatching touches; idle() then runs what
        // it posted, including the permission request.
        continueButton.config[SemanticsActions.OnClick].action!!.invoke()
        shadowOf(Looper.getMainLooper()).idle()
        val asked = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), asked.requestedPermissions.toList())

        // The user allows it.
        shadowOf(activity.application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // The grant is recorded on the application first, so later permission checks see it, then
        // the result is delivered with the request code the activity issued.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        // Navigation after the grant may finish asynchronously, so the looper is stepped in 100 ms
        // slices until MainScreen is on top or 30 s of wall time pass.
        val end = System.currentTimeMillis() + 30_000
        while (router.backstack.last().controller !is MainScreen && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        }
        // The message lists every controller on the back stack, so a failure shows where
        // navigation stopped.
        assertTrue(router.backstack.map { it.controller }.toString(), router.backstack.last().controller is MainScreen)
    }
}
