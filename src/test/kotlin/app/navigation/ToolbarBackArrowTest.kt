/*
 * Launches the whole app through LaunchedApp against a StubApi server seeded for each test. Each
 * test reaches a screen by taps, typing and waits on the screen stack or visible texts. It then
 * calls the shared tapBackArrow, which finds the top screen's toolbar and taps its navigation
 * button. A final wait checks that the screen has left the stack and the previous one shows again.
 * stop closes the launched app and the server after every test.
 */
package app.navigation

import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import app.R
import app.di4.StubApi
import app.login.AuthCodeScreen
import app.model.ItemCategory
import auth.AuthScreen
import com.belbero.model.bootstrap.IdToken
import com.belbero.ui.views.input.InputFieldView
import folder.FolderScreen
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tasks.screen.task.TaskScreen
import testing.LaunchedApp

/** "Edit folder", a task's card and the sign-in code screen show a back arrow, and a finger on it goes back. */
@RunWith(RobolectricTestRunner::class)
class ToolbarBackArrowTest {

    private val api = StubApi()
    /**
     * Kept in a field so stop can close the app even when an assertion fails midway. It stays null
     * for a test that fails before launching.
     */
    private var launcher: LaunchedApp? = null

    @After
    fun stop() {
        launcher?.close()
        api.stop()
    }

    /** Taps the arrow (the toolbar's navigation button) of the top screen's toolbar. */
    private fun LaunchedApp.tapBackArrow() {
        // A depth-first search that checks the view itself first, then each child in order, and
        // returns the first Toolbar it meets.
        fun toolbar(view: View): Toolbar? = view as? Toolbar
            ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { toolbar(group.getChildAt(it)) } }
        // The arrow is the toolbar's first ImageButton child. This is null while the top screen
        // has no view or no toolbar.
        fun arrow() = screens().last().view?.let(::toolbar)?.let { bar -> (0 until bar.childCount).map(bar::getChildAt).filterIsInstance<ImageButton>().firstOrNull() }
        // Waits until the button has its drawable, that is, until the navigation icon is set.
        waitFor("the back arrow") { arrow()?.drawable != null }
        // The arrow is looked up again, since the wait only checked it.
        tap(arrow()!!)
    }

    @Test
    fun editFolderGoesBackByItsArrow() {
        val owner = api.newWorkspaceOwner("rob@example.test")
        api.put(owner, "profile", """{"user":{"name":"Rob"}}""")
        // Seeds a profile and a folder titled Projects, which the folder list then shows.
        api.post(owner, "menu/folders", """{"folder":{"title":"Projects"}}""")
        val app = LaunchedApp(api, owner).also { launcher = it }
        app.waitFor("the folder Projects") { "Projects" in app.texts() }
        val list = app.view<RecyclerView>(R.id.recycler)
        // Finds the list row titled Projects and taps its actions view, which opens the menu
        // holding "Edit folder".
        app.tap((0 until list.childCount).map(list::getChildAt).first { it.findViewById<TextView>(R.id.title)?.text?.toString() == "Projects" }
            .findViewById<View>(R.id.actions)!!)
        app.tap("Edit folder")
        app.waitFor("Edit folder") { app.top is FolderScreen }
        app.tapBackArrow()
        // Both conditions are needed: the folder screen is gone, and the list is showing the
        // folder again.
        app.waitFor("the chat list") { app.screens().none { it is FolderScreen } && "Projects" in app.texts() }
    }

    @Test
    fun aTasksCardGoesBackByItsArrow() {
        val owner = api.newWorkspaceOwner("uma@example.test")
        api.put(owner, "profile", """{"user":{"name":"Uma"}}""")
        val dueAt = org.joda.time.LocalDate.now().plusDays(1).toDateTimeAtStartOfDay().plusHours(10)
        // Due tomorrow at 10:00 local time and assigned to the owner, so the task appears in the
        // owner's tasks list.
        api.post(owner, "tasks", """{"task":{"content":"Print flyers","due_at":"$dueAt","performer_ids":[${owner.id}]}}""")
        val app = LaunchedApp(api, owner).also { launcher = it }
        // Opens the tasks section by the category's id.
        app.tap(ItemCategory.TASKS.id)
        app.tap("Print flyers")
        app.waitFor("the task's card") { app.top is TaskScreen }
        app.tapBackArrow()
        app.waitFor("the tasks list") { app.screens().none { it is TaskScreen } && "Print flyers" in app.texts() }
    }

    @Test
    fun theSignInCodeScreenGoesBackByItsArrow() {
        api.koin(IdToken())
        // No account is passed, so the app starts at the promo screens the test taps through.
        val app = LaunchedApp().also { launcher = it }
        app.tap(app.activity.getString(R.string.promo_skip))
        app.tap(app.activity.getString(R.string.promo_start))
        app.waitFor("sign-up form") { app.screens().last() is AuthScreen }
        app.tap(app.view<InputFieldView>(R.id.auth_username).editText)
        app.type("nora@example.test")
        // Submits the address, which opens the code form.
        app.tap(R.id.auth_main_button)
        app.waitFor("code form") { app.screens().last() is AuthCodeScreen }
        app.tapBackArrow()
        app.waitFor("the sign-up form again") { app.screens().last() is AuthScreen }
    }
}
