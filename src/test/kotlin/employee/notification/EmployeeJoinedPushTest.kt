package employee.notification

import android.app.NotificationManager
import android.widget.FrameLayout
import androidx.activity.ComponentActivity
import app.deeplink.Deeplink
import app.navigation.DeeplinkRegistry
import com.bluelinelabs.conductor.Conductor
import leakcanary.AppWatcher
import androidx.core.app.NotificationCompat
import app.company.employees.CompanyEmployeesScreen
import app.di4.StubApi
import bridge.dispatchAsync
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import messaging.ReceivedMessage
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

/**
 * The "employee joined by the invite link" push (category EMPLOYEE_BY_INVITE_LINK) goes through the
 * app's push routing to the employees module's bridge and is shown; its tap's deeplink
 * (CompanyEmployeeDeeplink, through the "company" navigator of the app's registry) opens the
 * company's employees screen.
 */
@RunWith(RobolectricTestRunner::class)
class EmployeeJoinedPushTest {

    private val api = StubApi()
    private var activity: ActivityController<ComponentActivity>? = null

    @After
    fun stop() {
        activity?.pause()?.stop()?.destroy()
        api.scope.cancel()
        api.stop()
    }

    @Test
    fun theJoinedPushIsShownAndItsTapOpensTheEmployees() {
        val owner = api.newWorkspaceOwner("olga@example.test")
        api.put(owner, "profile", """{"user":{"name":"Olga"}}""")
        val nick = api.newColleague(owner, "nick@example.test")
        api.put(nick, "profile", """{"user":{"name":"Nick"}}""")
        val koin = api.koin(owner)

        val push = mapOf(
            "category" to "EMPLOYEE_BY_INVITE_LINK",
            "company_id" to api.profile(owner).companyId.toString(),
            "company_name" to "Acme",
            "title" to "New employee",
            "text" to "Nick joined Acme by the invite link",
        )
        api.call { ReceivedMessage(push, "raw").dispatchAsync(koin) }

        val manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java)
        // The notification is built and posted off the caller's coroutine.
        api.call { while (shadowOf(manager).allNotifications.isEmpty()) delay(20) }
        val shown = shadowOf(manager).allNotifications.single()
        assertEquals("Nick joined Acme by the invite link", shown.extras.getCharSequence(NotificationCompat.EXTRA_TEXT).toString())

        // The tap's deeplink, through the app's registry (as MainActivity navigates an immediate one).
        val tap = shadowOf(shown.contentIntent).savedIntent
        val deeplink = tap.getParcelableExtra("co.quateto.navigation.EXTRA_DEEPLINK", Deeplink::class.java)!!
        val controller = Robolectric.buildActivity(ComponentActivity::class.java).also { activity = it }
        val host = controller.setup().get()
        if (!AppWatcher.isInstalled) AppWatcher.manualInstall(host.application, watchersToInstall = emptyList())
        host.setTheme(app.R.style.AppTheme)
        val container = FrameLayout(host)
        host.setContentView(container)
        val router = Conductor.attachRouter(host, container, null)
        koin.get<DeeplinkRegistry>().findNavigator(deeplink)!!.navigate(router, deeplink, false)

        assertTrue(router.backstack.single().controller is CompanyEmployeesScreen)
    }
}
