/*
 * Wraps the app's account, login, two-factor, email and workspace HTTP endpoints in suspend calls
 * that each return a datapoint Result. Each call sends one request through the injected Ktor
 * client, turns a non-2xx status into a ResponseException, and parses the body into the declared
 * type. Most calls go through fetchSuspendWith, whose trailing block passes the request builder to
 * a private configure helper that attaches a success handler and sometimes applyRetryDelay.
 * Handlers that need repository state get this@AccountRepository, which is why the injected fields
 * are internal.
 */
package com.belbero.repository.account

import com.belbero.model.account.Account
import com.belbero.model.account.AccountSettings
import com.belbero.model.account.AccountSettingsRequest
import com.belbero.model.account.AuthRequest
import com.belbero.model.account.OtpCodesRequest
import com.belbero.model.account.OtpCodesResponse
import com.belbero.model.account.OtpSecret
import com.belbero.model.account.VkAuthRequest
import com.belbero.model.account.Workspace
import com.belbero.repository.account.model.AccountCodeRequest
import com.belbero.repository.account.model.LogoutRequest
import com.belbero.repository.account.model.SetEmailRequest
import com.belbero.repository.account.model.WorkspacesResponse
import com.belbero.repository.account.model.auth.AuthOptions
import com.belbero.repository.account.model.auth.AuthResponse
import com.belbero.repository.account.model.onboarding.CreateWorkspaceRequest
import datapoint.DataRequestBuilder
import datapoint.Result
import datapoint.applyRetryDelay
import datapoint.fetchSuspend
import datapoint.fetchSuspendWith
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.client.statement.request
import io.ktor.http.isSuccess
import java.util.TimeZone
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import request.dsl.addStringHeader
import push.repository.PushRepository
import account.verification.EmailVerificationPurpose
import app.store.IdTokenStore

/**
 * Repository for account, authentication, workspace and profile network operations.
 */
class AccountRepository : KoinComponent {

    /**
     * Paths below are relative, such as "workspaces", and none names a host, so the injected
     * client decides where requests go. It is resolved lazily by Koin on first use.
     */
    private val client: HttpClient by inject()
    /**
     * Not read by any method in this class. It is internal rather than private, so code in the
     * same module, including handler objects given this repository, can reach it.
     */
    internal val tokenStore: IdTokenStore by inject()
    /**
     * Despite its name, this holds a PushRepository. Only the create-workspace success handler
     * reads it, to call sendPushToken.
     */
    internal val localeSettings: PushRepository by inject()
    /**
     * Not read by any method in this class. It is internal, so it stays reachable from module code
     * that holds this repository.
     */
    internal val tracker: AccountDataStore by inject()

    // region: POST accounts/{id}/two_factor_auth/generate
    // -------------------------------------------------
    // Generate OTP secret code
    // -------------------------------------------------
    suspend fun generateOtpSecret(accountId: Long): Result<OtpSecret> {
        // Uses plain fetchSuspend, so no success handler is attached and the caller gets only the
        // parsed OtpSecret.
        return fetchSuspend {
            val response = client.post("accounts/$accountId/two_factor_auth/generate")
            // isSuccess accepts only status 200 to 299. Any other status throws before body
            // parsing, and the request URL string is passed as the exception's cached text. The
            // same check repeats in each call below except requestCode.
            if (!response.status.isSuccess()) throw ResponseException(response, response.request.url.toString())
            response.body<OtpSecret>()
        }
    }
    // endregion

    // region: POST accounts/{id}/two_factor_auth
    // -------------------------------------------------
    // Enable two factor auth
    // -------------------------------------------------
    suspend fun enableOtp(accountId: Long, code: String): Result<OtpCodesResponse> {
        // The first lambda performs the request. The trailing block receives the
        // DataRequestBuilder and hands it to a configure helper.
        return fetchSuspendWith({
            val response = client.post("accounts/$accountId/two_factor_auth") {
                setBody(OtpCodesRequest(code))
            }
            if (!response.status.isSuccess()) throw ResponseException(response, response.request.url.toString())
            response.body<OtpCodesResponse>()
        }) {
            // The helper is an extension on DataRequestBuilder that also takes a builder argument.
            // Passing this makes the receiver and the argument the same builder.
            configureEnableOtp(accountId, this)
        }
    }
    // endregion

    // region: DELETE accounts/{id}/two_factor_auth
    // -------------------------------------------------
    // Disable two factor auth
    // -------------------------------------------------
    suspend fun disableOtp(accountId: Long, code: String): Result<Unit> {
        return fetchSuspendWith({
            // The OTP code goes in the body of a DELETE, as it does for enabling, with the same
            // OtpCodesRequest shape.
            val response = client.delete("accounts/$accountId/two_factor_auth") {
                setBody(OtpCodesRequest(code))
            }
            if (!response.status.isSuccess()) throw ResponseException(response, response.request.url.toString())
            // Parsing into Unit discards any body content, so success here means only that the
            // status was 2xx.
            response.body<Unit>()
        }) {
            configureDisableOtp(accountId, this)
        }
    }
    // endregion

    // region: POST account/login
    // -------------------------------------------------
    // Login
    // -------------------------------------------------
    suspend fun login(request: AuthRequest): Result<AuthResponse> {
        return fetchSuspendWith({
            // Shares the "account/login" path with loginViaVk. Only the body type, AuthRequest
            // here, tells the two apart.
            val response = client.post("account/login") {
                setBody(request)
            }
            if (!response.status.isSuccess()) throw ResponseException(response, response.request.url.toString())
            response.body<AuthResponse>()
        }) {
            // Email login and VK login install the same LoginAuthLambda handler, so both kinds of
            // AuthResponse follow one success path.
            configureLogin(this)
        }
    }
    // endregion

    // region: POST account/login
    // -------------------------------------------------
    // VK login
    // -------------------------------------------------
    suspend fun loginViaVk(request: VkAuthRequest): Result<AuthResponse> {
        return fetchSuspendWith({
            // The body is a VkAuthRequest posted to the same login path as the plain login.
            val response = client.post("account/login") {
                setBody(request)
            }
            if (!response.status.isSuccess()) throw ResponseException(response, response.request.url.toString())
            response.body<AuthResponse>()
        }) {
            configureVkLogin(this)
        }
    }
    // endregion

    // region: DELETE account/logout
    // -------------------------------------------------
    // Logout
    // -------------------------------------------------
    suspend fun logout(accountId: Long?): Result<AuthResponse> {
        return fetchSuspendWith({
            // A null accountId still produces a LogoutRequest, so the DELETE always carries a
            // body.
            val response = client.delete("account/logout") {
                // The nullable accountId is passed as is, so null is sent when no id is given.
                setBody(LogoutRequest(accountId = accountId))
            }
            if (!response.status.isSuccess()) throw ResponseException(response, response.request.url.toString())
            response.body<AuthResponse>()
        }) {
            // Logout is one of two calls whose configure helper adds applyRetryDelay. The other is
            // the workspaces refresh.
            configureLogout(this)
        }
    }
    // endregion

    // region: POST account/code
    // -------------------------------------------------
    // Request email confirmation code
    // -------------------------------------------------
    suspend fun requestCode(email: String, purpose: EmailVerificationPurpose, retry: Boolean): Result<Unit> {
        return fetchSuspend {
            // The response is not assigned, so neither the status nor the body is inspected. The
            // block yields Unit once post returns.
            client.post("account/code") {
                // The reason is the enum constant's name in lower case, so a constant named
                // FOO_BAR is sent as "foo_bar". The retry flag is passed through unchanged.
                setBody(AccountCodeRequest(email = email, reason = purpose.name.lowercase(), retry = retry))
            }
            Unit
        }
    }
    // endregion

    // region: PUT accounts/{id}/settings
    // -------------------------------------------------
    // Ad mailing subscription
    // -------------------------------------------------
    suspend fun setAdMailing(accountId: Long, mailing: Boolean): Result<Account> {
        return fetchSuspendWith({
            val response = client.put("accounts/$accountId/settings") {
                // Only adMailing is set in the AccountSettings sent, and the server returns the
                // whole updated Account.
                setBody(AccountSettingsRequest(AccountSettings(adMailing = mailing)))
            }
            if (!response.status.isSuccess()) throw ResponseException(response, response.request.url.toString())
            response.body<Account>()
        }) {
            // Both accountId and the requested mailing value go to the handler, so it gets the
            // inputs alongside the returned Account.
            configureAdMailing(accountId, mailing, this)
        }
    }
    // endregion

    // region: GET workspaces
    // -------------------------------------------------
    // Refresh workspaces list
    // -------------------------------------------------
    suspend fun updateWorkspaces(): Result<WorkspacesResponse> {
        return fetchSuspendWith({
            // A GET with no parameters. The result depends only on who the client authenticates
            // as.
            val response = client.get("workspaces")
            if (!response.status.isSuccess()) throw ResponseException(response, response.request.url.toString())
            response.body<WorkspacesResponse>()
        }) {
            configureUpdateWorkspaces(this)
        }
    }
    // endregion

    // region: GET account/options
    // -------------------------------------------------
    // Authentication options for an email
    // -------------------------------------------------
    suspend fun accountOptions(email: String): Result<AuthOptions> {
        return fetchSuspend {
            val response = client.get("account/options") {
                // The email travels through addStringHeader under the name "email", not in the
                // query or the body.
                addStringHeader("email", email)
            }
            if (!response.status.isSuccess()) throw ResponseException(response, response.request.url.toString())
            response.body<AuthOptions>()
        }
    }
    // endregion

    // region: PUT profile/email
    // -------------------------------------------------
    // Set email for the user
    // -------------------------------------------------
    suspend fun correctEmptyEmail(userId: Long, email: String, code: String): Result<AuthResponse> {
        return fetchSuspendWith({
            val response = client.put("profile/email") {
                // The numeric id is sent as its decimal text, so userId 42 becomes the header
                // value "42".
                header("user-id", userId.toString())
                setBody(SetEmailRequest(email, code))
            }
            if (!response.status.isSuccess()) throw ResponseException(response, response.request.url.toString())
            response.body<AuthResponse>()
        }) {
            configureCorrectEmail(this)
        }
    }
    // endregion

    // region: POST workspaces
    // -------------------------------------------------
    // Create workspace (assigns current timezone id)
    // -------------------------------------------------
    suspend fun createWorkspace(accountId: Long, company: String): Result<Workspace> {
        return fetchSuspendWith({
            val response = client.post("workspaces") {
                // The JVM default zone id, for example "UTC" or "Europe/Berlin", is captured when
                // the request is built, so a device zone change after that point is not reflected.
                setBody(CreateWorkspaceRequest(accountId, company, TimeZone.getDefault().id))
            }
            if (!response.status.isSuccess()) throw ResponseException(response, response.request.url.toString())
            response.body<Workspace>()
        }) {
            configureCreateWorkspace(accountId, this)
        }
    }
    // endregion

    // =================================================
    // ============ CONFIGURATION HELPERS ===============
    // =================================================

    /**
     * Success handler for enabling two-factor authentication.
     */
    private fun DataRequestBuilder<OtpCodesResponse>.configureEnableOtp(accountId: Long, dataBuilder: DataRequestBuilder<OtpCodesResponse>) {
        // The handler lambda forwards the account id and the parsed response to
        // EnableOtpContinuation2. Nothing else runs on success.
        dataBuilder.setOnSuccess { EnableOtpContinuation2(accountId, it) }
    }

    /**
     * Success handler for disabling two-factor authentication.
     */
    private fun DataRequestBuilder<Unit>.configureDisableOtp(accountId: Long, dataBuilder: DataRequestBuilder<Unit>) {
        // On success DisableOtpContinuation2 receives the account id and the Unit result.
        dataBuilder.setOnSuccess { DisableOtpContinuation2(accountId, it) }
    }

    /**
     * Success handler for login.
     */
    private fun DataRequestBuilder<AuthResponse>.configureLogin(dataBuilder: DataRequestBuilder<AuthResponse>) {
        // The handler is a LoginAuthLambda object built with this repository instead of an inline
        // lambda, so it can read the repository's internal members.
        dataBuilder.setOnSuccess(LoginAuthLambda(this@AccountRepository))
    }

    /**
     * Success handler for VK login.
     */
    private fun DataRequestBuilder<AuthResponse>.configureVkLogin(dataBuilder: DataRequestBuilder<AuthResponse>) {
        dataBuilder.setOnSuccess(LoginAuthLambda(this@AccountRepository))
    }

    /**
     * Success handler for logout, followed by the retry delay.
     */
    private fun DataRequestBuilder<AuthResponse>.configureLogout(dataBuilder: DataRequestBuilder<AuthResponse>) {
        // The success handler is set before applyRetryDelay, which is called on the same builder
        // through the extension receiver.
        dataBuilder.setOnSuccess(LogoutLambda(this@AccountRepository))
        applyRetryDelay()
    }

    /**
     * Success handler for the ad mailing setting.
     *
     * @param accountId the account whose settings were changed.
     * @param mailing the new ad mailing state.
     */
    private fun DataRequestBuilder<Account>.configureAdMailing(accountId: Long, mailing: Boolean, dataBuilder: DataRequestBuilder<Account>) {
        // The repository, account id and mailing flag are all captured into SetAdMailingLambda
        // when the request is configured.
        dataBuilder.setOnSuccess(SetAdMailingLambda(this@AccountRepository, accountId, mailing))
    }

    /**
     * Retry delay and success handler for the workspaces refresh.
     */
    private fun DataRequestBuilder<WorkspacesResponse>.configureUpdateWorkspaces(dataBuilder: DataRequestBuilder<WorkspacesResponse>) {
        // Here applyRetryDelay comes before setOnSuccess, the reverse of the logout helper. Both
        // calls act on the same builder.
        applyRetryDelay()
        dataBuilder.setOnSuccess(UpdateWorkspacesLambda(this@AccountRepository))
    }

    /**
     * Success handler for setting the user's email.
     */
    private fun DataRequestBuilder<AuthResponse>.configureCorrectEmail(dataBuilder: DataRequestBuilder<AuthResponse>) {
        // Unlike the other handlers, no id is passed on. CorrectEmptyEmailContinuation2 gets only
        // the parsed AuthResponse.
        dataBuilder.setOnSuccess { CorrectEmptyEmailContinuation2(it) }
    }

    /**
     * Success handler for workspace creation.
     *
     * @param accountId the account the workspace was created for.
     */
    private fun DataRequestBuilder<Workspace>.configureCreateWorkspace(accountId: Long, dataBuilder: DataRequestBuilder<Workspace>) {
        // On success the new workspace is stored with its account, and the push token is sent again.
        dataBuilder.setOnSuccess {
            // CreateWorkspaceContinuation2 runs first. sendPushToken is called only after it
            // returns, inside the same handler.
            CreateWorkspaceContinuation2(accountId, it)
            localeSettings.sendPushToken()
        }
    }
}
