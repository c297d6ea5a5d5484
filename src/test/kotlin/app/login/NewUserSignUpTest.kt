package app.login

import app.R
import app.di4.StubApi
import workspaces.WorkspacesScreen
import app.auth.AuthMode
import auth.AuthScreen
import com.bluelinelabs.conductor.RouterTransaction
import app.legal.LegalScreen
import com.belbero.code.view.CodeView
import com.belbero.ui.views.input.InputFieldView
import com.belbero.model.bootstrap.IdToken
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testing.Launched

/**
 * A new user's sign-up, from the form the welcome's "Get started" opens: email, the mailed code, the
 * new account's legal consent (NewAccountDeeplink expanded into its steps), then the workspaces list
 * where the new user creates a workspace.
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
    fun aNewUserSignsUpThroughTheLegalStepToTheWorkspaces() {
        api.koin(IdToken())
        // The sign-up form that the welcome's "Get started" opens.
        val app = Launched(host = true).also { this.app = it }
        app.router.pushController(RouterTransaction.with(AuthScreen(AuthMode.REGISTER)))
        val email = "nora@example.test"
        app.view<InputFieldView>(R.id.auth_username).editText.setText(email)
        app.click(R.id.auth_main_button)
        app.until("code form") { app.screens().last() is AuthCodeScreen }
        val code = api.server.lastCode(email)!!
        app.view<CodeView>(R.id.code).editTexts.forEachIndexed { i, field -> field.setText(code[i].toString()) }
        app.until("legal") { app.screens().last() is LegalScreen }
        app.tick()
        app.tap(app.activity.getString(R.string.legal_continue))
        // The workspaces list, empty, offers to create one.
        app.until("workspaces") { app.screens().last() is WorkspacesScreen }
        assertTrue(app.texts().contains(app.activity.getString(R.string.empty_workspaces_create)))
    }
}
