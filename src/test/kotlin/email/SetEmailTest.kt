package email

import app.R
import app.di4.StubApi
import app.navigation.BaseScreen
import com.belbero.code.view.CodeView
import com.belbero.ui.views.input.InputFieldView
import deeplinks.SetEmailDeeplink
import kotlinx.coroutines.cancel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testing.BlankScreen
import testing.LaunchedApp

/**
 * Setting the account's email, as its screens do: the new address gets a mailed code (the email
 * screen opens the code screen), that code sets the address on the server, and the success route
 * closes both screens, back to the one that opened them.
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
        stub.koin(token)
        val app = LaunchedApp(host = true).also { this.app = it }
        (app.router.backstack.single().controller as BaseScreen).navigate(SetEmailDeeplink(token.id))

        app.tap(app.view<InputFieldView>(R.id.email).editText)
        app.type("new@example.test")
        app.tap(R.id.continue_button)
        app.waitFor("code screen") { app.screens().last() is SetEmailCodeFragment }
        val code = stub.server.lastCode("new@example.test")!!
        app.tap(app.view<CodeView>(R.id.code).editTexts[0])
        code.forEach { app.type("$it") }

        app.waitFor("the screen below") { app.screens().last() is BlankScreen }
        assertEquals("new@example.test", stub.server.withState { it.users.getValue(token.id).user.email })
    }
}
