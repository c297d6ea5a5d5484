package app.user.edit

import app.di4.StubApi
import app.store.ProfileStore
import co.quateto.fields.properties.item.SimpleFieldItem
import com.belbero.model.properties.PropertyType.JOB_TITLE
import com.belbero.model.user.User
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.parameter.parametersOf
import org.robolectric.RobolectricTestRunner

/** The user editor (the employees tab's edit action): a field typed in it is saved on the server. */
@RunWith(RobolectricTestRunner::class)
class UserEditTest {
    private val stub = StubApi()
    private var viewModel: UserEditViewModel? = null

    @After
    fun tearDown() {
        viewModel?.destroy()
        stub.scope.cancel()
        stub.stop()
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
}
