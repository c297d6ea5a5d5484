package email

import app.R
import app.di4.StubApi
import app.main.MainScreen
import com.belbero.code.view.CodeView
import com.belbero.ui.views.input.InputFieldView
import deeplinks.SetEmailDeeplink
import kotlinx.coroutines.cancel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testing.LaunchedApp

/**
 * Setting the account's email from the main screen, as its screens do: the new address gets a mailed code (the email
 * screen, with its title and label, opens the code screen), that code sets the address on the server, the success
 * route closes both screens.
 */
@RunWith(RobolectricTestRunner::class)
class SetEmailTest {
    private val stub = StubApi()
    private var app: LaunchedApp? = null

    @After
    fun tearDown() {
        app?.close()
        stub.scope.cancel()
        stub.stop()
    }

    @Test
    fun theMailedCodeSetsTheNewEmailAndTheScreensClose() {
        val token = stub.newWorkspaceOwner("old@example.test")
        stub.put(token, "profile", """{"user":{"name":"Olga"}}""")
        val app = LaunchedApp(stub, token).also { this.app = it }
        app.main.navigate(SetEmailDeeplink(token.id))
        app.waitFor("the set email screen with its title") { app.top is SetEmailScreen && "Email" in app.texts() }
        val field = app.view<InputFieldView>(R.id.email)
        assertEquals("Email", field.inputLayout.hint)
        app.tap(field.editText)
        app.type("new@example.test")
        app.tap(R.id.continue_button)
        app.waitFor("code screen") { app.top is SetEmailCodeFragment }
        app.tap(app.view<CodeView>(R.id.code).editTexts[0])
        stub.server.lastCode("new@example.test")!!.forEach { app.type("$it") }
        app.waitFor("the screen below") { app.top is MainScreen }
        assertEquals("new@example.test", stub.server.withState { it.users.getValue(token.id).user.email })
    }
}
