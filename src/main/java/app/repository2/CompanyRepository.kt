/*
 * Calls the backend's company and employee endpoints through an injected Ktor client and returns
 * each outcome as a Result. Every request block checks the status and throws ResponseException for
 * any non-success code, so the body is read only from successful responses. Turning a thrown block
 * into a Result is left to fetchSuspend or fetchSuspendWith. Some calls also write to the local
 * CompanyStore or UserRepository, but only after the request succeeds, so cached data is not
 * changed by a failed call. getInviteLink also reads that store to build a shareable link.
 */
package app.repository2

import android.content.Context
import android.net.Uri
import android.webkit.MimeTypeMap

import app.company.CompanyStore
import app.core.R
import app.di5.UserRepository
import app.store.ProfileStore

import co.quateto.core.model.OneTimeToken

import com.belbero.model.DataEnvelope
import com.belbero.model.company.DataPoints
import com.belbero.model.company.request.CompanyRequest
import com.belbero.model.company.request.InviteEmployeeRequest
import com.belbero.model.company.request.InviteEmployeesRequest
import com.belbero.model.company.request.OwnerRequest
import com.belbero.model.images.avatar.AvatarResponse
import com.belbero.model.receipt.ReceiptData
import com.belbero.model.user.Role
import com.belbero.model.user.User
import com.belbero.model.user.request.RoleRequest

import datapoint.Result
import datapoint.fetchSuspend
import datapoint.fetchSuspendWith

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
import io.ktor.http.HeadersBuilder
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.isSuccess

import java.io.File

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * Every dependency is resolved lazily through Koin's inject(), so a missing binding fails on the
 * first call that touches it, not when the class is constructed.
 */
class CompanyRepository : KoinComponent {

    private val userPrefs: UserRepository by inject()
    private val appSettings: ProfileStore by inject()
    private val accountStore: CompanyStore by inject()
    private val httpClient: HttpClient by inject()
    private val context: Context by inject()

    // =================================================================================================================
    // == Companies
    // =================================================================================================================

    suspend fun switchEmployeeRole(
        employeeId: Long,
        role: Role
    ): Result<User> = fetchSuspend {
        // The path is relative and carries the employee id in it, and the new role travels in the
        // body. The reply is unwrapped from its DataEnvelope, so callers get the bare User.
        val response = httpClient.request {
            url("panel/employees/${employeeId}")
            setBody(RoleRequest.create(role = role))
            method = HttpMethod.Put
        }
        if (!response.status.isSuccess()) {
            // This pattern repeats in every method: the failing response and its URL go into the
            // exception, so the wrapper sees which endpoint failed.
            throw ResponseException(response, response.request.url.toString())
        }
        response.body<DataEnvelope<User>>().data
    }

    suspend fun transferOwnership(userId: Long): Result<Unit> = fetchSuspend {
        val response = httpClient.request {
            url("companies/owner_transfers")
            setBody(OwnerRequest(userId))
            method = HttpMethod.Post
        }
        if (!response.status.isSuccess()) {
            throw ResponseException(response, response.request.url.toString())
        }
        // Reading the body as Unit keeps the Result type as Unit; whatever the server returns is
        // not used.
        response.body<Unit>()
    }

    suspend fun unsuspendEmployee(employeeId: Long): Result<Unit> = fetchSuspend {
        val response = httpClient.request {
            url("panel/employees/${employeeId}/enable")
            method = HttpMethod.Put
        }
        if (!response.status.isSuccess()) {
            throw ResponseException(response, response.request.url.toString())
        }
        response.body<Unit>()
    }

    /**
     * Reads the whole file into memory before uploading. When the upload succeeds, the returned
     * image URL is copied into the cached company.
     */
    suspend fun updateAvatar(file: File): Result<String> {
        val result = fetchSuspend {
            val response = httpClient.request {
                url("company/avatar")
                header("X-Multipart", "true")
                setBody(
                    MultiPartFormDataContent(
                        formData {
                            // The part's content type comes from the file extension, so "logo.png"
                            // is sent as image/png. An extension MimeTypeMap does not know falls
                            // back to application/octet-stream.
                            val bytes = file.readBytes()
                            val headers = HeadersBuilder()
                            headers.append(
                                name = HttpHeaders.ContentType,
                                value = MimeTypeMap.getSingleton()
                                    .getMimeTypeFromExtension(file.extension) ?: "application/octet-stream"
                            )
                            // Only the bare file name goes into the Content-Disposition header;
                            // the form field name is set separately as "image" below.
                            headers.append(
                                name = HttpHeaders.ContentDisposition,
                                value = "filename=\"${file.name}\""
                            )
                            append(
                                key = "image",
                                value = bytes,
                                headers = headers.build()
                            )
                        }
                    )
                )
                method = HttpMethod.Put
            }
            if (!response.status.isSuccess()) {
                throw ResponseException(response, response.request.url.toString())
            }
            response.body<AvatarResponse>().image
        }
        // Only a Success changes the store, and the result is returned unchanged whether or not
        // the store was updated.
        if (result is Result.Success) {
            accountStore.updateData { account ->
                account.copy(imageUrl = result.data)
            }
        }
        return result
    }


    /**
     * Sends a single tag-to-value pair under one data point name. For example, ("x", "t", "1")
     * becomes DataPoints.create("x", mapOf("t" to "1")).
     */
    suspend fun updateDataPoint(name: String, tag: String, value: String): Result<Unit> = fetchSuspend {
        val response = httpClient.request {
            url("data_points")
            setBody(DataPoints.create(name, mapOf(tag to value)))
            method = HttpMethod.Post
        }
        if (!response.status.isSuccess()) {
            throw ResponseException(response, response.request.url.toString())
        }
        response.body<Unit>()
    }

    /**
     * Fetches a one-time token, then turns whichever Result case comes back into a link. Code and
     * error details are copied over, and a blank message becomes null.
     */
    suspend fun getInviteLink(): Result<String> {
        val result = fetchSuspend {
            val response = httpClient.request {
                url("panel/invite_links")
                method = HttpMethod.Get
            }
            if (!response.status.isSuccess()) {
                throw ResponseException(response, response.request.url.toString())
            }
            response.body<DataEnvelope<OneTimeToken>>()
        }
        return when (result) {
            is Result.Success -> {
                val env = result.data
                // The company id and name come from the first value of the local store, not from
                // the server response.
                val company = accountStore.firstValue()
                // The appended parameters are URL-encoded. With token "abc", id 7 and name "A B",
                // the link ends in ?invite_token=abc&company_id=7&company_name=A%20B.
                val url = Uri.parse(context.getString(R.string.invite_link_url))
                    .buildUpon()
                    .appendQueryParameter("invite_token", env.data.token)
                    .appendQueryParameter("company_id", company.id.toString())
                    .appendQueryParameter("company_name", company.name)
                    .build()
                    .toString()
                Result.Success(
                    data = url,
                    code = result.code,
                    message = result.message?.takeIf { m -> m.isNotBlank() }
                )
            }

            is Result.Error -> {
                // An Error may still carry a token. If it does, a link is built the same way as
                // for Success; if it does not, the data stays null.
                val env = result.data
                val url = env?.let { token ->
                    val company = accountStore.firstValue()
                    Uri.parse(context.getString(R.string.invite_link_url))
                        .buildUpon()
                        .appendQueryParameter("invite_token", token.data.token)
                        .appendQueryParameter("company_id", company.id.toString())
                        .appendQueryParameter("company_name", company.name)
                        .build()
                        .toString()
                }
                // The error is rebuilt with the link string in place of the envelope, because the
                // Result type changes from the token to String.
                Result.Error(
                    error = result.error,
                    data = url,
                    apiErrors = result.apiErrors,
                    code = result.code,
                    message = result.message?.takeIf { m -> m.isNotBlank() }
                )
            }

            is Result.Loading -> Result.Loading(
                result.data?.let { token ->
                    val company = accountStore.firstValue()
                    Uri.parse(context.getString(R.string.invite_link_url))
                        .buildUpon()
                        .appendQueryParameter("invite_token", token.data.token)
                        .appendQueryParameter("company_id", company.id.toString())
                        .appendQueryParameter("company_name", company.name)
                        .build()
                        .toString()
                }
            )
        }
    }

    /**
     * fetchSuspendWith takes the request block first and a configuration block second. The
     * configuration registers setOnSuccess, which saves the User returned by the server through
     * userPrefs.
     */
    suspend fun inviteEmployee(email: String): Result<User> = fetchSuspendWith(
        {
            val response = httpClient.request {
                url("panel/employees")
                setBody(InviteEmployeeRequest.create(email))
                method = HttpMethod.Post
            }
            if (!response.status.isSuccess()) {
                throw ResponseException(response, response.request.url.toString())
            }
            response.body<DataEnvelope<User>>().data
        },
        {
            setOnSuccess { result -> userPrefs.saveUser(result.data) }
        }
    )

    /**
     * The role is sent in lowercase, so Role.USER goes out as "user". A departmentId of 5 becomes
     * chatIds [5], and null leaves chatIds null.
     */
    suspend fun inviteEmployees(
        emails: List<String>,
        role: Role = Role.USER,
        departmentId: Long? = null
    ): Result<Unit> = fetchSuspend {
        val response = httpClient.request {
            // This path has no "panel/" prefix, unlike the single-invite endpoint above.
            url("employees")
            setBody(
                InviteEmployeesRequest(
                    emails = emails,
                    role = role.name.lowercase(),
                    chatIds = departmentId?.let { listOf(it) }
                )
            )
            method = HttpMethod.Post
        }
        if (!response.status.isSuccess()) {
            throw ResponseException(response, response.request.url.toString())
        }
        response.body<Unit>()
    }

    /**
     * A DELETE on the employee path. Unlike suspendEmployee, there is no enable counterpart in
     * this class.
     */
    suspend fun kickEmployee(id: Long): Result<Unit> = fetchSuspend {
        val response = httpClient.request {
            url("panel/employees/${id}")
            method = HttpMethod.Delete
        }
        if (!response.status.isSuccess()) {
            throw ResponseException(response, response.request.url.toString())
        }
        response.body<Unit>()
    }

    /**
     * The local company name is overwritten only through setOnSuccess, so a rejected rename leaves
     * the cached name as it was.
     */
    suspend fun saveCompanyName(companyName: String): Result<Unit> = fetchSuspendWith(
        {
            val response = httpClient.request {
                url("company")
                setBody(CompanyRequest.create(companyName))
                method = HttpMethod.Put
            }
            if (!response.status.isSuccess()) {
                throw ResponseException(response, response.request.url.toString())
            }
            response.body<Unit>()
        },
        {
            setOnSuccess { accountStore.updateData { account -> account.copy(name = companyName) } }
        }
    )

    /**
     * Reads the billing account directly as ReceiptData, with no envelope to unwrap.
     */
    suspend fun getSubscription(): Result<ReceiptData> = fetchSuspend {
        val response = httpClient.request {
            url("billing/account")
            method = HttpMethod.Get
        }
        if (!response.status.isSuccess()) {
            throw ResponseException(response, response.request.url.toString())
        }
        response.body<ReceiptData>()
    }

    /**
     * Pairs with unsuspendEmployee: the same employee path is used with /disable here and /enable
     * there, both sent as PUT.
     */
    suspend fun suspendEmployee(id: Long): Result<Unit> = fetchSuspend {
        val response = httpClient.request {
            url("panel/employees/${id}/disable")
            method = HttpMethod.Put
        }
        if (!response.status.isSuccess()) {
            throw ResponseException(response, response.request.url.toString())
        }
        response.body<Unit>()
    }
}
