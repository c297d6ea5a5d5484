package app.accountsetup

import account.verification.EmailVerificationPurpose
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import androidx.activity.ComponentActivity
import androidx.viewpager.widget.ViewPager
import app.R
import app.di4.StubApi
import app.navigation.DeeplinkRegistry
import app.usersetup.InviteSetupScreen
import app.usersetup.UserSetupScreen
import app.usersetup.WorkspaceSetupScreen
import com.belbero.model.account.AuthRequest
import com.belbero.model.bootstrap.IdToken
import com.belbero.repository.account.AccountRepository
import com.belbero.ui.views.input.InputFieldView
import com.bluelinelabs.conductor.Conductor
import com.bluelinelabs.conductor.Controller
import deeplinks.AccountSetupDeeplink
import java.time.Duration
import kotlinx.coroutines.cancel
import leakcanary.AppWatcher
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Setting up after sign-up, as the workspaces screen's "create workspace" link opens it: the set-up
 * pages create the workspace with the typed name, set the user's own name, and the invite page
 * offers to go on once a colleague is invited through the view model the pages share.
 */
@RunWith(RobolectricTestRunner::class)
class AccountSetupTest {
    private val stub = StubApi()
    private val activityController = Robolectric.buildActivity(ComponentActivity::class.java)

    @After
    fun tearDown() {
        // Destroys the screens, which closes the set-up view model's scope.
        activityController.pause().stop().destroy()
        GlobalContext.get().getScopeOrNull(ViewModelSetup::class.java.name)?.close()
        stub.scope.cancel()
        stub.stop()
    }

    /** Idles the main looper until [done] holds (a minute at most: CI may be busy). */
    private fun idleUntil(what: String, done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 60_000
        while (!done()) {
            check(System.currentTimeMillis() < deadline) { "no $what in 60 s" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(10)
        }
    }

    @Test
    fun theCreateWorkspaceLinkOpensSetUpPagesThatCreateTheWorkspaceAndInvite() {
        val koin = stub.koin(IdToken())
        val accounts = koin.get<AccountRepository>()
        val email = "nina@example.test"
        stub.call { accounts.requestCode(email, EmailVerificationPurpose.LOGIN, false) }
        val accountId = stub.call { accounts.login(AuthRequest(email = email, code = stub.server.lastCode(email))) }.data!!.accountId!!

        val activity = activityController.setup().get()
        if (!AppWatcher.isInstalled) AppWatcher.manualInstall(activity.application, watchersToInstall = emptyList())
        activity.setTheme(com.google.android.material.R.style.Theme_MaterialComponents_Light_NoActionBar)
        val container = FrameLayout(activity)
        activity.setContentView(container)
        val router = Conductor.attachRouter(activity, container, null)
        val deeplink = AccountSetupDeeplink(accountId)
        koin.get<DeeplinkRegistry>().findNavigator(deeplink)!!.navigate(router, deeplink, false)

        val setup = router.backstack.last().controller as AccountSetupFragment
        fun pageView(type: Class<out Controller>): View? = setup.childRouters
            .mapNotNull { it.backstack.firstOrNull()?.controller }.firstOrNull { type.isInstance(it) }?.view
        fun pager() = setup.view?.findViewById<ViewPager>(R.id.pager)

        // Workspace page: type the name and create it.
        idleUntil("workspace page") { pageView(WorkspaceSetupScreen::class.java) != null }
        val workspacePage = pageView(WorkspaceSetupScreen::class.java)!!
        workspacePage.findViewById<InputFieldView>(R.id.name)!!.editText.setText("Northwind")
        val create = workspacePage.findViewById<View>(R.id.continue_button)!!
        idleUntil("enabled create button") { create.isEnabled }
        create.performClick()
        idleUntil("user page") { pager()?.currentItem == 1 }
        val company = stub.server.withState { state -> state.companies.values.single { it.company.name == "Northwind" }.company }

        // Own-profile page: first and last name.
        val userPage = pageView(UserSetupScreen::class.java)!!
        userPage.findViewById<InputFieldView>(R.id.first_name)!!.editText.setText("Nina")
        userPage.findViewById<InputFieldView>(R.id.last_name)!!.editText.setText("Reed")
        val save = userPage.findViewById<View>(R.id.continue_button)!!
        idleUntil("enabled continue button") { save.isEnabled }
        save.performClick()
        idleUntil("invite page") { pager()?.currentItem == 2 }
        assertTrue(stub.server.withState { state -> state.users.values.any { it.user.companyId == company.id && it.user.name == "Nina" && it.user.lastName == "Reed" } })

        // Invite page: a colleague invited through the pages' view model; the page then offers to go on.
        stub.server.withState { state -> state.companies.getValue(company.id).licenses++ }  // bought in the web panel
        val viewModel = koin.getScope(ViewModelSetup::class.java.name).get<ViewModelSetup>()
        viewModel.invitedEmails.value = setOf("omar@example.test")
        stub.call { viewModel.inviteUsers() }
        assertTrue(stub.server.withState { state -> state.users.values.any { it.user.email == "omar@example.test" && it.user.companyId == company.id } })
        val invitePage = pageView(InviteSetupScreen::class.java)!!
        idleUntil("continue on the invite page") { invitePage.findViewById<View>(R.id.continue_button)!!.visibility == View.VISIBLE }
    }
}
