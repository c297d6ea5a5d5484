package app.login

import app.R
import app.di4.StubApi
import workspaces.WorkspacesScreen
import auth.AuthScreen
import app.legal.LegalScreen
import com.belbero.code.view.CodeView
import com.belbero.ui.views.input.InputFieldView
import com.belbero.model.bootstrap.IdToken
import org.junit.After
import org.junit.Assert.assertTrue
import android.view.View
import androidx.viewpager.widget.ViewPager
import app.accountsetup.AccountSetupFragment
import app.main.MainScreen
import finish.FinishSetupScreen
import app.navigation.BaseScreen
import app.usersetup.InviteSetupScreen
import app.usersetup.UserSetupScreen
import app.usersetup.WorkspaceSetupScreen
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testing.Launched

/**
 * A new user's sign-up from the launcher, through the welcome's "Get started": email, the mailed code, the
 * new account's legal consent (NewAccountDeeplink expanded into its steps), then the workspaces list
 * where the new user creates a workspace, names themself, skips the invites and reaches the main screen.
 */
@RunWith(RobolectricTestRunner::class)
class NewUserSignUpTest {
    private val api = StubApi()
    private var app: Launched? = null

    @After
    fun stop() {
        app?.stop()
        api.stop()
    }

    @Test
    fun aNewUserSignsUpToTheMainScreenOfANewWorkspace() {
        api.koin(IdToken())
        // From the launcher: the welcome's "Skip", then "Get started" opens the sign-up form.
        val app = Launched().also { this.app = it }
        app.tap(app.activity.getString(R.string.promo_skip))
        app.tap(app.activity.getString(R.string.promo_start))
        app.until("sign-up form") { app.screens().last() is AuthScreen }
        val email = "nora@example.test"
        app.view<InputFieldView>(R.id.auth_username).editText.setText(email)
        app.click(R.id.auth_main_button)
        app.until("code form") { app.screens().last() is AuthCodeScreen }
        val code = api.server.lastCode(email)!!
        app.view<CodeView>(R.id.code).editTexts.forEachIndexed { i, field -> field.setText(code[i].toString()) }
        app.until("legal") { app.screens().last() is LegalScreen }
        app.tick()
        app.tap(app.activity.getString(R.string.legal_continue))
        // The workspaces list, empty, offers to create one: its steps (workspace, own name, invites) lead to the main screen.
        app.until("workspaces") { app.screens().last() is WorkspacesScreen }
        app.tap(app.activity.getString(R.string.empty_workspaces_create))
        app.until("workspace step") { app.screens().any { it is WorkspaceSetupScreen } }
        app.field<WorkspaceSetupScreen>(R.id.name).setText("Nora's shop")
        app.press<WorkspaceSetupScreen>(R.id.continue_button)
        app.until("own name step") { app.page() == 1 }
        app.field<UserSetupScreen>(R.id.first_name).setText("Nora")
        app.field<UserSetupScreen>(R.id.last_name).setText("Lind")
        app.press<UserSetupScreen>(R.id.continue_button)
        app.until("invite step") { app.page() == 2 }
        app.press<InviteSetupScreen>(R.id.skip_button)
        app.press<FinishSetupScreen>(R.id.continue_button)
        app.until("main screen") { app.screens().first() is MainScreen }
        assertTrue(api.server.withState { state -> state.users.values.any { it.user.email == email && it.user.name == "Nora" && it.user.lastName == "Lind" } })
    }

    private inline fun <reified S : BaseScreen> Launched.screenView(id: Int): View {
        until("${S::class.simpleName}") { screens().filterIsInstance<S>().singleOrNull()?.view?.findViewById<View>(id)?.isEnabled == true }
        return screens().filterIsInstance<S>().single().view!!.findViewById<View>(id)!!
    }

    private inline fun <reified S : BaseScreen> Launched.field(id: Int) = (screenView<S>(id) as InputFieldView).editText

    private inline fun <reified S : BaseScreen> Launched.press(id: Int) {
        screenView<S>(id).performClick()
        idle(100)
    }

    private fun Launched.page() = screens().filterIsInstance<AccountSetupFragment>().single().view!!.findViewById<ViewPager>(R.id.pager)!!.currentItem
}
