package app.messenger.component

import app.R
import app.di4.StubApi
import app.main.MainScreen
import chat.discussion.DiscussionDetailsScreen
import co.quateto.messenger.ChatScreen
import com.belbero.model.bootstrap.IdToken
import com.belbero.ui.views.input.InputFieldView
import kotlinx.coroutines.cancel
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import testing.LaunchedApp
import chat.BindingIds as DetailsIds

/** A chat changed on the server shows on the screens open on it and in the chat list. */
@RunWith(RobolectricTestRunner::class)
class ChatChangesShowTest {
    private val api = StubApi()
    private var app: LaunchedApp? = null

    @After
    fun stop() {
        app?.close()
        api.scope.cancel()
        api.stop()
    }

    private fun user(email: String, name: String): IdToken = api.newWorkspaceOwner(email).also { api.put(it, "profile", """{"user":{"name":"$name"}}""") }

    /** A user reads the open screen for a while (longer than the app keeps a finished load to share) before tapping on. */
    private fun LaunchedApp.linger() {
        val until = System.currentTimeMillis() + 6_000
        waitFor("a while") { System.currentTimeMillis() > until }
    }

    /** The chat [name] (its row or search result) → its title, once the user has read the chat a while: the chat's info. */
    private fun LaunchedApp.openInfo(name: String, members: String) {
        tap(name)
        waitFor { top is ChatScreen && members in texts() }
        linger()
        tap(name)
        waitFor { top is DiscussionDetailsScreen }
    }

    /** Chat → info → Edit → a new name → Save: the open info screen, the chat's toolbar and the chat list show it. */
    @Test
    fun aRenamedChatShowsItsNewNameOnItsScreensAndInTheList() {
        val olga = user("olga@example.test", "Olga")
        val bob = api.newColleague(olga, "bob@example.test")
        api.newChat(olga, "Design team", listOf(bob.id))
        val app = LaunchedApp(api, olga).also { this.app = it }
        app.waitFor { "Design team" in app.texts() }
        app.openInfo("Design team", "2 members")
        app.tap(chat.R.id.editOption)
        val name = app.view<InputFieldView>(DetailsIds.nameInput).editText
        app.tap(name)
        name.text!!.clear()
        app.type("Design crew")
        app.tap(DetailsIds.submitButton)
        app.waitFor("the new name on the open info screen") { app.top is DiscussionDetailsScreen && "Design crew" in app.texts() }
        app.router.handleBack()
        app.waitFor("the new name in the chat's toolbar") { app.top is ChatScreen && "Design crew" in app.texts() }
        app.router.handleBack()
        app.waitFor("the new name in the list") { app.top is MainScreen && "Design crew" in app.texts() && "Design team" !in app.texts() }
    }

    /**
     * Chat → info → Archive: the row goes; search → the chat → info → Restore from archive: the details show it
     * restored, and the chat list lists it again.
     */
    @Test
    fun aRestoredChatShowsRestoredAndIsListedAgain() {
        val olga = user("olga@example.test", "Olga")
        api.newChat(olga, "General")
        api.newChat(olga, "Old plans")
        val app = LaunchedApp(api, olga).also { this.app = it }
        app.waitFor { "Old plans" in app.texts() }
        app.openInfo("Old plans", "1 member")
        app.tap(chat.R.id.overflowOption)
        app.tap("Archive")
        app.tap("Yes")
        app.waitFor("the row gone") { app.top is MainScreen && "General" in app.texts() && "Old plans" !in app.texts() }

        app.tap(R.id.menu_action1)
        app.tap(RuntimeEnvironment.getApplication().getString(R.string.search_hint))
        app.type("Old")
        app.waitFor { "Old plans" in app.texts() }
        app.openInfo("Old plans", "1 member")
        app.waitFor { "Archived" in app.texts() }
        app.tap(chat.R.id.overflowOption)
        app.tap("Restore from archive")
        app.waitFor("the details restored") { app.top is DiscussionDetailsScreen && "Chat" in app.texts() && "Archived" !in app.texts() }
        while (app.top !is MainScreen) app.router.handleBack()
        app.waitFor("the chat listed again") { "General" in app.texts() && "Old plans" in app.texts() }
    }

    /** Chat → info → ⋮ → "Make public": the chat is public on the server; ⋮ → "Make private" makes it private again. */
    @Test
    fun makePublicAndMakePrivateSwitchTheChatOnTheServer() {
        val olga = user("olga@example.test", "Olga")
        val design = api.newChat(olga, "Design team")
        fun public() = api.server.withState { it.chats.getValue(design.id).public }
        val app = LaunchedApp(api, olga).also { this.app = it }
        app.waitFor { "Design team" in app.texts() }
        app.openInfo("Design team", "1 member")
        app.tap(chat.R.id.overflowOption)
        app.tap("Make public")
        app.waitFor("the chat public on the server") { public() }
        app.tap(chat.R.id.overflowOption)
        app.tap("Make private")
        app.waitFor("the chat private on the server") { !public() }
    }
}
