package employee.notification

import android.app.NotificationManager
import android.os.Looper
import androidx.core.app.NotificationCompat
import app.company.employees.CompanyEmployeesScreen
import app.di4.StubApi
import app.main.MainScreen
import bridge.dispatchAsync
import com.belbero.pachca.MainActivity
import com.bluelinelabs.conductor.Router
import java.time.Duration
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
import org.robolectric.shadows.ShadowChoreographer
import testing.createManifestProviders

/**
 * The "employee joined by the invite link" push (category EMPLOYEE_BY_INVITE_LINK) goes through the
 * app's push routing to the employees module's bridge and is shown; its tap, delivered to the running
 * MainActivity (onNewIntent) as the main screen comes up, opens the company's employees screen
 * (CompanyEmployeeDeeplink, an immediate one, through the "company" navigator of the app's registry).
 */
@RunWith(RobolectricTestRunner::class)
class EmployeeJoinedPushTest {

    private val api = StubApi()
    private var activity: ActivityController<MainActivity>? = null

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

        val app = RuntimeEnvironment.getApplication()
        val manager = app.getSystemService(NotificationManager::class.java)
        // The notification is built and posted off the caller's coroutine.
        api.call { while (shadowOf(manager).allNotifications.isEmpty()) delay(20) }
        val shown = shadowOf(manager).allNotifications.single()
        assertEquals("Nick joined Acme by the invite link", shown.extras.getCharSequence(NotificationCompat.EXTRA_TEXT).toString())

        // The app runs (launcher start, as in SignedInStartTest) and the tap comes as its main screen shows.
        createManifestProviders(app)
        ShadowChoreographer.setPaused(true)
        val controller = Robolectric.buildActivity(MainActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName)).also { activity = it }
        val main = controller.setup().get()
        val router = main.javaClass.superclass.getDeclaredMethod("getRouter").let {
            it.isAccessible = true
            it.invoke(main) as Router
        }
        fun top() = router.backstack.lastOrNull()?.controller
        for (i in 0 until 300) {
            if (top() is MainScreen) break
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(20)
        }
        assertTrue(router.backstack.toString(), top() is MainScreen)
        controller.newIntent(shadowOf(shown.contentIntent).savedIntent)
        for (i in 0 until 50) {
            if (top() is CompanyEmployeesScreen) break
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        }
        assertTrue(router.backstack.map { it.controller }.toString(), top() is CompanyEmployeesScreen)
    }
}
