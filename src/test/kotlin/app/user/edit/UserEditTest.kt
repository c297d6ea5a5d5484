package app.user.edit

import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.view.View
import androidx.activity.ComponentActivity
import android.view.inputmethod.EditorInfo
import app.R
import app.di4.StubApi
import app.model.ItemCategory
import com.belbero.model.bootstrap.IdToken
import com.belbero.model.user.Role
import user.preview.UserScreen
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.belbero.ui.views.input.InputFieldView
import testing.LaunchedApp
import app.di5.UserRepository
import app.store.ProfileStore
import co.quateto.fields.properties.item.AvatarFieldItem
import co.quateto.fields.properties.item.SimpleFieldItem
import com.belbero.model.properties.PropertyType.DEPARTMENT
import com.belbero.model.properties.PropertyType.JOB_TITLE
import com.belbero.model.user.User
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.statement.readRawBytes
import java.io.File
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.parameter.parametersOf
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The user editor (the employees tab's edit action, and the own profile's): a field typed in it is
 * saved on the server; a picture picked for the own avatar is uploaded and shown.
 */
@RunWith(RobolectricTestRunner::class)
class UserEditTest {
    private val stub = StubApi()
    private var viewModel: UserEditViewModel? = null
    private var launched: LaunchedApp? = null

    @After
    fun tearDown() {
        viewModel?.destroy()
        launched?.close()
        stub.scope.cancel()
        stub.stop()
    }

    @Test
    fun editProfileOpensTheEditorWhereANewNameIsSaved() {
        val stan = stub.newWorkspaceOwner("stan@example.test")
        stub.put(stan, "profile", """{"user":{"name":"Stan","last_name":"Lee"}}""")
        val app = LaunchedApp(stub, stan).also { launched = it }
        // Others → own card → its actions (the toolbar's icon) → Edit profile.
        val tabs = { app.main.view!!.findViewById<BottomNavigationView>(R.id.navigation)!! }
        app.waitFor("the Others tab") { tabs().menu.findItem(ItemCategory.OTHERS.id) != null }
        app.tap(tabs().findViewById<View>(ItemCategory.OTHERS.id)!!)
        app.tap("Stan Lee")
        app.waitFor("the own card") { app.screens().last() is UserScreen && "stan@example.test" in app.texts() }
        app.tapToolbarIcon()
        app.tap("Edit profile")
        // A first name, typed on and left, is saved on the server.
        val first = app.view<InputFieldView>(R.id.first_name)
        app.waitFor("an editable name") { first.editText.isEnabled }
        app.tap(first.editText)
        app.type("ley")
        app.tap(app.view<InputFieldView>(R.id.last_name).editText)
        app.waitFor("the name saved") { stub.server.withState { it.users.getValue(stan.id).user.name } == "Stanley" }
    }

    /** The app started as Stan Lee (a workspace's owner, with the admin Kit), his own editor opened from his card. */
    private fun ownEditorOfStan(): Pair<LaunchedApp, IdToken> {
        val stan = stub.newWorkspaceOwner("stan@example.test")
        stub.put(stan, "profile", """{"user":{"name":"Stan","last_name":"Lee"}}""")
        val kit = stub.newColleague(stan, "kit@example.test")
        stub.put(kit, "profile", """{"user":{"name":"Kit"}}""")
        // The owner may edit an admin (the employees tab offers Edit then).
        stub.put(stan, "panel/employees/${kit.id}", """{"user":{"company_role":"${Role.ADMIN}"}}""")
        val app = LaunchedApp(stub, stan).also { launched = it }
        app.tap(ItemCategory.OTHERS.id)
        app.tap("Stan Lee")
        app.waitFor("the own card") { app.screens().last() is UserScreen && "stan@example.test" in app.texts() }
        app.tapToolbarIcon()
        app.tap("Edit profile")
        app.waitFor("the own editor") { app.screens().last() is UserEditScreen }
        return app to stan
    }

    @Test
    fun theOwnEditorReadsEditProfileAndAColleaguesReadsEditUser() {
        val (app, _) = ownEditorOfStan()
        app.waitFor("the own editor's title") { "Edit profile" in app.texts() }
        assertFalse("Edit user" in app.texts())
        // Back, then the Employees tab: Kit's row's actions → Edit.
        val back = { (app.activity as ComponentActivity).onBackPressedDispatcher.onBackPressed(); app.idle() }
        back()
        app.waitFor("the own card again") { app.screens().last() is UserScreen }
        back()
        app.waitFor("the tabs again") { app.screens().none { it is UserScreen } }
        app.tap(ItemCategory.EMPLOYEES.id)
        app.tapIconBeside("Kit")
        app.tap("Edit")
        app.waitFor("Kit's editor titled Edit user") { app.screens().last() is UserEditScreen && "Edit user" in app.texts() }
        assertFalse("Edit profile" in app.texts())
    }

    @Test
    fun anEmptyFirstNameIsRefusedWithItsMessage() {
        val (app, stan) = ownEditorOfStan()
        val first = app.view<InputFieldView>(R.id.first_name)
        app.waitFor("an editable name") { first.editText.isEnabled }
        // Cleared as the keyboard's delete key does, then left for the last name.
        app.tap(first.editText)
        first.editText.onCreateInputConnection(EditorInfo())!!.deleteSurroundingText(first.editText.length(), 0)
        app.tap(app.view<InputFieldView>(R.id.last_name).editText)
        app.waitFor("the first name's error") { "Name is empty" in app.texts() }
        assertEquals("Stan", stub.server.withState { it.users.getValue(stan.id).user.name })
    }

    @Test
    fun aJobTitleTypedInTheOwnProfileIsSaved() {
        val token = stub.newWorkspaceOwner("ann@example.test")
        val koin = stub.koin(token)
        val me = stub.profile(token)
        runBlocking { koin.get<ProfileStore>().replaceData(me) }

        // The view model as UserEditScreen asks the root scope for it, with the edited user's id.
        val model = koin.get<UserEditViewModel> { parametersOf(me.id) }.also { viewModel = it }
        val jobTitle = stub.call { model.fieldItemsFlow.await() }
            .filterIsInstance<SimpleFieldItem>().first { it.property.field == JOB_TITLE }
        // The editor saves what a field commits once it listens to the field (the list is wired).
        stub.call { jobTitle.valueFlow.subscriptionCount.first { it > 0 } }
        jobTitle.text.value = "Designer"
        jobTitle.commit(null)

        // The server's copy of the user, as the app's client reads it.
        val client = koin.get<HttpClient>()
        assertEquals("Designer", stub.call {
            var title: String? = null
            while (title != "Designer") {
                delay(50)
                title = client.get("users/${me.id}").body<User>().jobTitle
            }
            title
        })
    }

    @Test
    fun anAdminSavesAColleaguesDepartment() {
        val owner = stub.newWorkspaceOwner("ada@example.test")
        val colleague = stub.newColleague(owner, "cal@example.test")
        val koin = stub.koin(owner)
        runBlocking { koin.get<ProfileStore>().replaceData(stub.profile(owner)) }

        // The employees tab's edit action opens the editor with the colleague's id: saved through UserRepository.
        val model = koin.get<UserEditViewModel> { parametersOf(colleague.id) }.also { viewModel = it }
        val department = stub.call { model.fieldItemsFlow.await() }
            .filterIsInstance<SimpleFieldItem>().first { it.property.field == DEPARTMENT }
        stub.call { department.valueFlow.subscriptionCount.first { it > 0 } }
        department.text.value = "Sales"
        department.commit(null)

        // The server's answer replaces the app's copy of the colleague.
        val users = koin.get<UserRepository>()
        stub.call { while (users.findUser(colleague.id)?.department != "Sales") delay(50) }
        assertEquals("Sales", stub.server.withState { it.users.getValue(colleague.id).user.department })
    }

    @Test
    fun aPictureChosenForTheOwnAvatarIsUploadedAndShown() {
        val token = stub.newWorkspaceOwner("amy@example.test")
        val koin = stub.koin(token)
        val me = stub.profile(token)
        runBlocking { koin.get<ProfileStore>().replaceData(me) }

        val model = koin.get<UserEditViewModel> { parametersOf(me.id) }.also { viewModel = it }
        val avatar = stub.call { model.fieldItemsFlow.await() }.filterIsInstance<AvatarFieldItem>().single()

        // A picture from the gallery, handed on as the avatar row hands on the picker's result.
        val folder = File(RuntimeEnvironment.getApplication().cacheDir, "picked").apply { mkdirs() }
        val picture = File(folder, "me.png")
        picture.outputStream().use {
            Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
                .compress(Bitmap.CompressFormat.PNG, 100, it)
        }
        stub.call { avatar.updates().send(Uri.fromFile(picture)) }

        // The row shows the new avatar once the server has taken it; the user there has it too.
        val url = stub.call { avatar.avatarImage.first { it.uri != null } }.uri.toString()
        val client = koin.get<HttpClient>()
        assertEquals(url, stub.call { client.get("users/${me.id}").body<User>().imageUrl })
        // What the server serves there is the file the app made from the picture and sent.
        val served = stub.call { client.get(url).readRawBytes() }
        val app = RuntimeEnvironment.getApplication()
        assertTrue(served.isNotEmpty() && listOfNotNull(app.dataDir, app.externalCacheDir, app.getExternalFilesDir(null))
            .flatMap { it.walk().filter(File::isFile).toList() }.any { it.readBytes().contentEquals(served) })
    }
}
