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
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import android.os.SystemClock
import android.text.method.PasswordTransformationMethod
import android.view.InputDevice
import android.view.MotionEvent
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
import testing.LaunchedApp

/**
 * A new user's sign-up from the launcher, through the welcome's "Get started": email, the mailed code, the
 * new account's legal consent (NewAccountDeeplink expanded into its steps), then the workspaces list
 * where the new user creates a workspace, names themself, skips the invites and reaches the main screen.
 */
@RunWith(RobolectricTestRunner::class)
class NewUserSignUpTest {
    private val api = StubApi()
    private var app: LaunchedApp? = null

    @After
    fun stop() {
        app?.close()
        api.stop()
    }

    @Test
    fun aNewUserSignsUpToTheMainScreenOfANewWorkspace() {
        api.koin(IdToken())
        // From the launcher: the welcome's "Skip", then "Get started" opens the sign-up form.
        val app = LaunchedApp().also { this.app = it }
        app.tap(app.activity.getString(R.string.promo_skip))
        app.tap(app.activity.getString(R.string.promo_start))
        app.waitFor("sign-up form") { app.screens().last() is AuthScreen }
        val email = "nora@example.test"
        app.tap(app.view<InputFieldView>(R.id.auth_username).editText)
        app.type(email)
        app.tap(R.id.auth_main_button)
        app.waitFor("code form") { app.screens().last() is AuthCodeScreen }
        val code = api.server.lastCode(email)!!
        app.tap(app.view<CodeView>(R.id.code).editTexts[0])
        code.forEach { app.type("$it") }
        app.waitFor("legal") { app.screens().last() is LegalScreen }
        app.tick()
        app.tap(app.activity.getString(R.string.legal_continue))
        // The workspaces list, empty, offers to create one: its steps (workspace, own name, invites) lead to the main screen.
        app.waitFor("workspaces") { app.screens().last() is WorkspacesScreen }
        app.tap(app.activity.getString(R.string.empty_workspaces_create))
        app.waitFor("workspace step") { app.screens().any { it is WorkspaceSetupScreen } }
        app.enter<WorkspaceSetupScreen>(R.id.name, "Nora's shop")
        app.press<WorkspaceSetupScreen>(R.id.continue_button)
        app.waitFor("own name step") { app.page() == 1 }
        app.enter<UserSetupScreen>(R.id.first_name, "Nora")
        app.enter<UserSetupScreen>(R.id.last_name, "Lind")
        app.press<UserSetupScreen>(R.id.continue_button)
        app.waitFor("invite step") { app.page() == 2 }
        app.press<InviteSetupScreen>(R.id.skip_button)
        app.press<FinishSetupScreen>(R.id.continue_button)
        app.waitFor("main screen") { app.screens().first() is MainScreen }
        assertTrue(api.server.withState { state -> state.users.values.any { it.user.email == email && it.user.name == "Nora" && it.user.lastName == "Lind" } })
    }

    /**
     * A new user (signed up on the web: an account without a workspace) opens the app with the stored session and
     * starts a workspace: a finger's swipe across the workspace step leaves the set-up there (only its buttons move it).
     */
    @Test
    fun aSwipeLeavesTheSetUpOnItsWorkspaceStep() {
        val email = "ivy@example.test"
        api.post(IdToken(), "account/code", """{"email":"$email","reason":"login","retry":false}""")
        val login = api.post(IdToken(), "account/login", """{"email":"$email","code":"${api.server.lastCode(email)}"}""")
        api.koin(IdToken(jwt = Regex("\"jwt\":\"([^\"]+)\"").find(login)!!.groupValues[1]))
        val app = LaunchedApp().also { this.app = it }
        app.tap(app.activity.getString(R.string.empty_workspaces_create))
        app.waitFor("workspace step") { app.screens().any { it is WorkspaceSetupScreen } }
        app.swipeLeft(app.screenView<WorkspaceSetupScreen>(R.id.name))
        assertEquals(0, app.page())
    }

    /** Signing in to an account with a password, the typed password shows as dots until the eye is tapped. */
    @Test
    fun aTypedPasswordIsMaskedUntilTheEyeIsTapped() {
        val email = "pat@example.test"
        api.server.withState { state -> state.newAccount(email).password = "secret" }
        api.koin(IdToken())
        val app = LaunchedApp().also { this.app = it }
        app.tap(app.activity.getString(R.string.promo_skip))
        app.tap(app.activity.getString(R.string.promo_have_account))
        app.waitFor("sign-in form") { app.screens().last() is AuthScreen }
        app.tap(app.view<InputFieldView>(R.id.auth_username).editText)
        app.type(email)
        app.tap(R.id.auth_main_button)
        val password = app.view<InputFieldView>(R.id.auth_password).editText
        app.tap(password)
        app.type("wrong-pass")
        assertTrue(password.transformationMethod is PasswordTransformationMethod)
        app.tap(R.id.text_input_end_icon)
        assertFalse(password.transformationMethod is PasswordTransformationMethod)
    }

    /** A finger's drag from the right of [view] to its left, as the system delivers it to the window. */
    private fun LaunchedApp.swipeLeft(view: View) {
        val at = IntArray(2).also(view::getLocationInWindow)
        val y = at[1] + view.height / 2f
        val down = SystemClock.uptimeMillis()
        fun send(action: Int, x: Float) = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0).run {
            source = InputDevice.SOURCE_TOUCHSCREEN
            activity.window.decorView.dispatchTouchEvent(this)
            recycle()
        }
        val width = activity.window.decorView.width.toFloat()
        send(MotionEvent.ACTION_DOWN, width * 0.9f)
        for (step in 1..10) {
            idle(16)
            send(MotionEvent.ACTION_MOVE, width * (0.9f - 0.08f * step))
        }
        send(MotionEvent.ACTION_UP, width * 0.1f)
        idle()
    }

    private inline fun <reified S : BaseScreen> LaunchedApp.screenView(id: Int): View {
        waitFor("${S::class.simpleName}") { screens().filterIsInstance<S>().singleOrNull()?.view?.findViewById<View>(id)?.isEnabled == true }
        return screens().filterIsInstance<S>().single().view!!.findViewById<View>(id)!!
    }

    /** Taps the field [id] of screen [S], then types [text]. */
    private inline fun <reified S : BaseScreen> LaunchedApp.enter(id: Int, text: String) {
        tap((screenView<S>(id) as InputFieldView).editText)
        type(text)
    }

    private inline fun <reified S : BaseScreen> LaunchedApp.press(id: Int) = tap(screenView<S>(id))

    private fun LaunchedApp.page() = screens().filterIsInstance<AccountSetupFragment>().single().view!!.findViewById<ViewPager>(R.id.pager)!!.currentItem
}
