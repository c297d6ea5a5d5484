package app.repository2

import app.di4.StubApi
import co.quateto.core.model.TagRequest
import com.belbero.model.tag.TagPropertyId
import datapoint.Result
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** CustomTagRepository from the app's repositoryModule: a custom tag created, renamed and deleted on the stubs/ server. */
@RunWith(RobolectricTestRunner::class)
class CustomTagRepositoryTest {

    private val api = StubApi()

    @After
    fun stop() = api.stop()

    @Test
    fun aCreatedTagIsServedFromItsPropertysCacheRenamedAndDeleted() = runBlocking {
        val koin = api.koin(api.newWorkspaceOwner("ann@example.test"))
        val repository = koin.get<CustomTagRepository>()
        val property = TagPropertyId.Custom(7L)

        val created = repository.createTag(property, TagRequest(TagRequest.TagBody(name = "urgent", colorId = 3L)))
        val tag = (created as Result.Success).data
        assertEquals(3L, tag.colorId)
        // The created tag sits in the custom tags' cache, so this read makes no request and the
        // group tags' cache does not hold it.
        assertEquals(listOf("urgent"), (repository.tagsByIds(property, listOf(tag.id)) as Result.Success).data.map { it.name })
        assertEquals(emptyList<Long>(), (repository.tagsByIds(TagPropertyId.GroupTags, listOf(tag.id)) as Result.Success).data.map { it.id })

        assertEquals("later", (repository.editTag(property, tag.id, TagRequest(TagRequest.TagBody(name = "later"))) as Result.Success).data.name)
        assertTrue(repository.deleteTag(property, tag.id) is Result.Success)
    }
}
