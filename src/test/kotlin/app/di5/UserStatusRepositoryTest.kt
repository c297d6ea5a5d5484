package app.di5

import app.di4.StubApi
import com.belbero.model.user.status.UserStatusDuration
import datapoint.Result
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class UserStatusRepositoryTest {

    private val api = StubApi()

    @After
    fun stop() = api.stop()

    @Test
    fun templateIsSavedListedAndDeletedAndACustomDurationIsStoredAsNoExpiration() = runBlocking {
        val koin = api.startKoin(api.newWorkspaceOwner("ann@example.test"), getServiceModule())
        val repository = koin.get<UserStatusRepository>()

        assertTrue(repository.saveStatusTemplate("Lunch", "🍔", UserStatusDuration.CUSTOM, null).isSuccess)

        val saved = (repository.userStatusTemplates() as Result.Success).data.single()
        assertEquals("Lunch", saved.title)
        assertEquals(UserStatusDuration.NO_EXPIRATION, saved.duration)

        assertTrue(repository.deleteStatusTemplate(saved.id).isSuccess)
        assertEquals(emptyList<Any>(), repository.userStatusTemplates().data)
    }
}
