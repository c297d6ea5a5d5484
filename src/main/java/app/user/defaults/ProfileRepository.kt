/*
 * Wraps the profile, settings, avatar and employee endpoints behind suspend calls that return
 * Result, and keeps local stores in step with what the server accepted. Each request method sends
 * through the injected HttpClient inside fetchSuspend and throws on a non-success status. Only on
 * Result.Success does it write the new user or avatar into userCache. The invite-employees banner
 * decision combines the cached employees list with the stored plan and profile settings. Hiding
 * the banner goes back through updateProfileSettings, while settings from socket events reach
 * profileStore through updateSettings, which isInviteBannerHidden then reads.
 */
package app.user.defaults

import app.store.IdTokenStore
import app.store.PlanStore
import app.store.ProfileStore
import app.store.latestId
import app.di5.UserRepository
import com.belbero.model.bootstrap.UserSettings
import com.belbero.model.bootstrap.UserSettingsBody
import com.belbero.model.bootstrap.UserSettingsRequest
import com.belbero.model.images.avatar.AvatarResponse
import com.belbero.model.user.User
import com.belbero.model.user.request.UserRequestBody
import datapoint.CompatibilityMode
import datapoint.Result
import datapoint.fetchSuspend
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.forms.MultiPartFormDataContent
import io.ktor.client.request.forms.formData
import io.ktor.client.request.header
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.request
import io.ktor.http.Headers
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.isSuccess
import android.webkit.MimeTypeMap
import java.io.File
import java.util.UUID
import kotlin.time.Duration.Companion.hours
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * Koin resolves the injected dependencies lazily on first use, so the modules that provide them
 * must be started before any method here runs.
 */
class ProfileRepository : KoinComponent {
    private val userCache: UserRepository by inject()
    private val httpClient: HttpClient by inject()
    private val sessionStore: IdTokenStore by inject()
    private val profileStore: ProfileStore by inject()
    private val planStore: PlanStore by inject()

    /**
     * Read from sessionStore on every access, so the avatar cache updates below always target the
     * latest stored id.
     */
    val currentUserId: Long
        get() = sessionStore.latestId()

    suspend fun updateProfile(body: UserRequestBody?): Result<User> {
        val result: Result<User> = fetchSuspend {
            val response = httpClient.request {
                url("profile")
                setBody(body)
                method = HttpMethod.Put
            }
            // An error status is thrown inside the fetchSuspend block so it is never decoded as a
            // User, and the cache write below does not run for it.
            if (!response.status.isSuccess()) {
                throw ResponseException(response, response.request.url.toString())
            }
            response.body<User>()
        }
        // Only a successful response replaces the cached user; Error and Loading results leave
        // userCache untouched.
        if (result is Result.Success) {
            userCache.saveUser(result.value)
        }
        return result
    }

    /**
     * Unlike updateProfile, nothing local is changed here; profileStore only changes when
     * updateSettings stores settings.
     */
    suspend fun updateProfileSettings(request: UserSettingsRequest?): Result<Unit> {
        return fetchSuspend {
            val response = httpClient.request {
                url("user_settings")
                setBody(request)
                method = HttpMethod.Post
            }
            if (!response.status.isSuccess()) {
                throw ResponseException(response, response.request.url.toString())
            }
            response.body<Unit>()
        }
    }

    suspend fun updateAvatar(file: File): Result<String> {
        val result: Result<String> = fetchSuspend {
            val response = httpClient.request {
                url("profile/avatar")
                header("X-Multipart", "true")
                setBody(
                    MultiPartFormDataContent(
                        formData {
                            // readBytes loads the whole file into memory before upload. The part
                            // type comes from the file extension, so avatar.png is sent as
                            // image/png. When MimeTypeMap knows no type for the extension,
                            // application/octet-stream is sent instead.
                            append(
                                key = "image",
                                value = file.readBytes(),
                                headers = Headers.build {
                                    append(
                                        HttpHeaders.ContentType,
                                        MimeTypeMap.getSingleton()
                                            .getMimeTypeFromExtension(file.extension) ?: "application/octet-stream"
                                    )
                                    append(HttpHeaders.ContentDisposition, "filename=\"${file.name}\"")
                                }
                            )
                        }
                    ))
                method = HttpMethod.Post
            }
            if (!response.status.isSuccess()) {
                throw ResponseException(response, response.request.url.toString())
            }
            // Only the image field of the reply is kept, and on success it becomes the cached
            // avatar of currentUserId.
            response.body<AvatarResponse>().image
        }
        if (result is Result.Success) {
            userCache.updateAvatar(currentUserId, result.value)
        }
        return result
    }

    /**
     * The server reply is read as Unit, so the result is rebuilt as a Result<String> whose value
     * is an empty avatar, matching the type updateAvatar returns.
     */
    suspend fun deleteAvatar(): Result<String> {
        val result: Result<Unit> = fetchSuspend {
            val response = httpClient.request {
                url("profile/avatar")
                method = HttpMethod.Delete
            }
            if (!response.status.isSuccess()) {
                throw ResponseException(response, response.request.url.toString())
            }
            response.body<Unit>()
        }
        return when (result) {
            is Result.Success<Unit> -> {
                // Setting the cached avatar to an empty string mirrors the deletion locally.
                userCache.updateAvatar(currentUserId, "")
                Result.Success("", code = result.code, message = result.message?.takeIf(String::isNotBlank))
            }

            is Result.Error<Unit> -> {
                // Error data keeps only its presence: non-null data becomes an empty string and
                // null stays null. Blank messages become null, as in the success branch.
                Result.Error(
                    error = result.error,
                    data = if (result.data != null) "" else null,
                    apiErrors = result.apiErrors,
                    code = result.code,
                    message = result.message?.takeIf(String::isNotBlank)
                )
            }

            is Result.Loading<Unit> -> Result.Loading(if (result.data != null) "" else null)
        }
    }

    /**
     * Returns true only when the employees total is exactly 1, the plan subtype is messenger, and
     * the hidden blocks lack invitation_link_panel. For example, a total of 2 gives false whatever
     * the plan is.
     */
    suspend fun canShowInviteEmployeesBanner(forced: Boolean): Result<Boolean> {
        if (forced) {
            // Dropping the cached entry for defaultParameters first makes a forced call load the
            // employees anew instead of reusing them.
            userCache.employees.evict { it == defaultParameters }
        }
        val result = userCache.employees.asResult(defaultParameters) {
            if (forced) {
                // Forced loads use a one-off policy key with a 5 second lifetime
                val policy = UUID.randomUUID().toString()
                // The random key gives this load a policy that no other call shares.
                addEvict(policy) { 5000L }
            } else {
                // Normal loads use a one-hour lifetime, 3,600,000 ms, together with relaxed
                // compatibility.
                addEvict("reasonably_long") { 1.hours.inWholeMilliseconds }
                setCompatibility(CompatibilityMode.RELAXED)
            }
        }
        // The Error and Loading branches apply the same rule to any data they carry and yield null
        // data when there is none.
        return when (result) {
            is Result.Success -> Result.Success(
                data = result.value.meta.total == 1 && planStore.firstValue().subtype == "messenger" && !isInviteBannerHidden(
                    profileStore.firstValue().userSettings
                ),
                code = result.code,
                message = result.message?.takeIf(String::isNotBlank)
            )

            is Result.Error -> Result.Error(
                error = result.error,
                data = result.data?.let { data ->
                    data.meta.total == 1 && planStore.firstValue().subtype == "messenger" && !isInviteBannerHidden(
                        profileStore.firstValue().userSettings
                    )
                },
                apiErrors = result.apiErrors,
                code = result.code,
                message = result.message?.takeIf(String::isNotBlank)
            )

            is Result.Loading -> Result.Loading(
                result.data?.let { data ->
                    data.meta.total == 1 && planStore.firstValue().subtype == "messenger" && !isInviteBannerHidden(
                        profileStore.firstValue().userSettings
                    )
                }
            )
        }
    }

    /**
     * Performs the same eviction as a forced banner check, without loading anything.
     */
    fun invalidateEmployees() {
        userCache.employees.evict { it == defaultParameters }
    }

    suspend fun hideInviteEmployeesBanner(): Result<Unit> {
        // The hidden_blocks value is built from the stored settings plus invitation_link_panel.
        // profileStore itself is not changed here, so isInviteBannerHidden reflects the change
        // only after updateSettings stores it.
        val hiddenBlocks = profileStore.firstValue().userSettings.hiddenBlocks + "invitation_link_panel"
        return updateProfileSettings(
            UserSettingsRequest(
                settings = listOf(
                    UserSettingsBody.ArraySettings(
                        name = "hidden_blocks",
                        value = hiddenBlocks
                    )
                )
            )
        )
    }

    /**
     * Checks only the settings passed in; canShowInviteEmployeesBanner passes the ones held in
     * profileStore.
     */
    fun isInviteBannerHidden(settings: UserSettings): Boolean =
        "invitation_link_panel" in settings.hiddenBlocks

    /**
     * Stores settings that a socket event brought into the stored profile. Returns false when they are the ones already
     * stored, so nothing changed.
     */
    suspend fun updateSettings(settings: UserSettings): Boolean {
        val current = profileStore.firstValue().userSettings
        // Only foldersOrder and hiddenBlocks are compared, so settings that differ in other fields
        // alone are not stored.
        if (current.foldersOrder == settings.foldersOrder && current.hiddenBlocks == settings.hiddenBlocks) return false
        profileStore.updateData { it.copy(userSettings = settings) }
        return true
    }
}
