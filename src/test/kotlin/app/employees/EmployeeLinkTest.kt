package app.employees

import android.content.Intent
import android.net.Uri
import android.os.Looper
import app.company.employees.CompanyEmployeesScreen
import app.di4.StubApi
import app.main.MainScreen
import com.belbero.pachca.MainActivity
import com.bluelinelabs.conductor.Router
import java.time.Duration
import kotlinx.coroutines.cancel
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowChoreographer
import user.preview.UserScreen
import testing.createManifestProviders

/**
 * An employee's company link (…/company/employees/{id}) opened in the app: MainActivity hands it
 * to the "company" resolver that the employees module registers, and opens the main screen on its
 * employees tab with that employee's card over it.
 */
@RunWith(RobolectricTestRunner::class)
class EmployeeLinkTest {

    private val api = StubApi()
    private var activity: ActivityController<MainActivity>? = null

    @After
    fun stop() {
        activity?.pause()?.stop()?.destroy()
        api.scope.cancel()
        api.stop()
    }

    @Test
    fun anEmployeesLinkOpensTheEmployeesTabWithTheirCard() {
        val owner = api.newWorkspaceOwner("olga@example.test")
        api.put(owner, "profile", """{"user":{"name":"Olga"}}""")  // a user without a name is sent to set it up first
        val nick = api.newColleague(owner, "nick@example.test")
        api.koin(owner)

        val app = RuntimeEnvironment.getApplication()
        // As the system would: the manifest's content providers (Firebase's).
        createManifestProviders(app)
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("${api.server.baseUrl}/company/employees/${nick.id}"))
            .setClass(app, MainActivity::class.java)
        // Frames come as the test's clock moves (see StartAppTest).
        ShadowChoreographer.setPaused(true)
        val main = Robolectric.buildActivity(MainActivity::class.java, link).also { activity = it }.setup().get()
        val router = main.javaClass.superclass.getDeclaredMethod("getRouter").let {
            it.isAccessible = true
            it.invoke(main) as Router
        }
        fun screens() = router.backstack.map { it.controller }
        repeat(300) {
            if (screens().lastOrNull() is UserScreen) return@repeat
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(20)
        }
        val card = screens().last()
        assertTrue(screens().toString(), card is UserScreen && card.args.getLong("USER_ID") == nick.id)
        val tabs = screens().filterIsInstance<MainScreen>().single()
        repeat(100) {
            if (tabs.childRouters.any { child -> child.backstack.any { it.controller is CompanyEmployeesScreen } }) return@repeat
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        }
        assertTrue(tabs.childRouters.flatMap { child -> child.backstack.map { it.controller } }.toString(),
            tabs.childRouters.any { child -> child.backstack.any { it.controller is CompanyEmployeesScreen } })
    }
}
