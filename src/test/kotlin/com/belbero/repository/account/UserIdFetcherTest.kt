package com.belbero.repository.account

import app.di4.StubApi
import app.user.defaults.ProfileRepository
import com.belbero.model.bootstrap.Bootstrap
import datapoint.Result
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Looking up which workspace user an entity belongs to, and saving a profile setting, against the stubs/ server. */
@RunWith(RobolectricTestRunner::class)
class UserIdFetcherTest {

    private val api = StubApi()

    @After
    fun stop() = api.stop()

    @Test
    fun withNoStoredWorkspaceTheServerNamesTheUserOfTheChatsWorkspace() = runBlocking {
        val token = api.newWorkspaceOwner("dan@example.test")
        val koin = api.koin(token)
        val chat = api.newChat(token, "Reports")

        // The account store holds no workspace yet, so the fetcher asks the server's "workspace".
        val userId = koin.get<UserIdFetcher>().findUserId(companyId = 1L, entityId = chat.id, entityType = UserIdFetcher.EntityType.CHAT)
        assertEquals(token.id, userId)
        // An entity the server does not know leaves no user to find.
        assertEquals(-1L, koin.get<UserIdFetcher>().findUserId(companyId = 1L, entityId = 999_999L, entityType = UserIdFetcher.EntityType.TASK))
    }

    @Test
    fun hidingTheInviteBannerIsSavedInTheProfilesSettings() = runBlocking {
        val token = api.newWorkspaceOwner("eve@example.test")
        val koin = api.koin(token)

        assertTrue(ProfileRepository().hideInviteEmployeesBanner() is Result.Success)

        val profile = koin.get<HttpClient>().get("bootstrap") { parameter("include[]", "profile") }.body<Bootstrap>().profile
        assertTrue(ProfileRepository().isInviteBannerHidden(profile.userSettings))
    }
}
