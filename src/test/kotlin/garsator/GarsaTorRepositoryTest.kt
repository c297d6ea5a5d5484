package garsator

import app.di4.StubApi
import datapoint.Result
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubserver.TagRecord

/** GarsaTorRepository from the app's repositoryModule: the members of a group tag read from the stubs/ server. */
@RunWith(RobolectricTestRunner::class)
class GarsaTorRepositoryTest {

    private val api = StubApi()

    @After
    fun stop() = api.stop()

    @Test
    fun aGroupTagsMembersAreLoadedAndKeptInTheUserRepository() = runBlocking {
        val token = api.newWorkspaceOwner("ann@example.test")
        val koin = api.koin(token)
        // The server has no route that puts a user in a group tag, so the tag is set up in its state.
        val state = api.server.state
        val me = state.users.getValue(token.id)
        val tag = TagRecord(state.nextId(), me.user.companyId!!, 0L, "design", null).also { it.userIds += token.id }
        state.tags[tag.id] = tag

        val members = koin.get<GarsaTorRepository>().loadMembers(tag.id, pageSize = 20, cursor = null, forced = false)

        assertEquals(listOf(token.id), (members as Result.Success).data.map { it.id })
        assertEquals(token.id, koin.get<app.di5.UserRepository>().findUser(token.id)?.id)
    }
}
