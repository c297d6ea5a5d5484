// The stubs/ stand-in for the app's server: sign-in and accounts (account/code, account/login,
// logout, two-factor auth, account settings, workspaces).
package stubserver

import com.belbero.model.account.OtpCodesResponse
import com.belbero.model.account.OtpSecret
import com.belbero.model.company.Company
import com.belbero.model.user.Role
import com.belbero.model.user.UserState
import com.belbero.repository.account.model.auth.AuthOptions
import com.belbero.repository.account.model.auth.AuthResponse
import io.ktor.http.HttpStatusCode
import stubsignin.SignInServices
import stubsignin.SsoProvider
import io.ktor.http.ContentType
import io.ktor.server.request.receiveParameters
import io.ktor.server.response.respondText
import io.ktor.server.application.ApplicationCall
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.put
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.buildJsonObject

/** The app's client at the companies' sign-in services, and the redirect URI it has there (AppAuth's receiver in the manifest). */
const val SSO_CLIENT = "messenger-app"
const val SSO_CALLBACK = "com.belbero.messenger:/sso"

/** Codes one email may be sent within [CODE_WINDOW_MS] before the server answers 429. */
const val CODES_PER_WINDOW = 3
const val CODE_WINDOW_MS = 10 * 60 * 1000L
/** How long a mailed code stays good. */
const val CODE_LIFETIME_MS = 30 * 60 * 1000L

internal fun JsonObject.string(key: String): String? = (this[key] as? JsonPrimitive)?.takeIf { it.isString || it.content != "null" }?.content
internal fun JsonObject.long(key: String): Long? = (this[key] as? JsonPrimitive)?.content?.toLongOrNull()
internal fun JsonObject.bool(key: String): Boolean? = (this[key] as? JsonPrimitive)?.booleanOrNull
internal fun JsonObject.obj(key: String): JsonObject? = this[key] as? JsonObject

internal fun StubServer.accountRoutes(route: Route) = with(route) {
    post("account/code") {
        val body = body(call)
        val email = body.string("email")?.trim()?.lowercase()
        if (email.isNullOrEmpty() || '@' !in email) {
            return@post error(call, HttpStatusCode.UnprocessableEntity, "email", "Invalid email")
        }
        val now = System.currentTimeMillis()
        val code = change { state ->
            val sent = state.codes.getOrPut(email) { ArrayList() }
            if (sent.count { now - it.issuedAt < CODE_WINDOW_MS } >= CODES_PER_WINDOW) return@change null
            tokens.randomDigits(6).also { sent += CodeRecord(it, now, body.string("reason") ?: "login") }
        }
        if (code == null) {
            return@post error(call, HttpStatusCode.TooManyRequests, "email", "Too many codes requested", "too_many_requests")
        }
        // The mail the code would come in: it goes to the log.
        log("mail to $email: your sign-in code is $code")
        call.respond(JsonObject(emptyMap()))
    }

    get("account/options") {
        val email = call.request.headers["email"] ?: call.request.queryParameters["email"].orEmpty()
        val (hasPassword, sso) = withState { (it.accountByEmail(email)?.password != null) to (it.ssoCompany(email) != null) }
        call.respond(AuthOptions(password = hasPassword, sso = sso))
    }

    post("account/login") {
        login(call, body(call))
    }

    delete("account/logout") {
        val session = session(call) ?: return@delete
        val accountId = body(call).long("account_id")
        tokens.revoke(session)
        val left = if (accountId == null) emptySet() else session.accountIds - accountId
        val jwt = if (left.isEmpty()) null else tokens.issue(left)
        call.respond(AuthResponse(jwt = jwt, accountId = left.firstOrNull() ?: -1))
    }

    get("workspaces") {
        val session = session(call) ?: return@get
        val accounts = withState { state -> session.accountIds.mapNotNull { state.accounts[it] }.map { encode(com.belbero.model.account.Account.serializer(), state.account(it)) } }
        // The shape of the app's WorkspacesResponse: data (accounts) and meta.jwt. The app stores a
        // jwt there as a new token without the workspace user (meant for an outdated token, which
        // its start replaces and then picks the user again), so this server, whose tokens never go
        // out of date, sends none.
        call.respond(buildJsonObject {
            put("data", kotlinx.serialization.json.JsonArray(accounts))
            put("meta", buildJsonObject { put("jwt", null as String?) })
        })
    }

    // Which of the token's workspace users an entity (user, task, chat, thread, thread message) belongs to.
    get("workspace") {
        val session = session(call) ?: return@get
        val id = call.request.queryParameters["id"]?.toLongOrNull()
        val found = withState { state ->
            val companyId = when (call.request.queryParameters["entity_type"]) {
                "user" -> state.users[id]?.user?.companyId
                "task" -> state.tasks[id]?.companyId
                "chat" -> state.chats[id]?.companyId
                "thread" -> state.threads[id]?.let { state.chats[it.chatId]?.companyId }
                "thread_message" -> state.messages[id]?.let { state.chats[it.chatId]?.companyId }
                else -> null
            }
            companyId?.let { company -> state.users.values.firstOrNull { !it.deleted && it.accountId in session.accountIds && it.user.companyId == company } }
        } ?: return@get notFound(call)
        call.respond(buildJsonObject { put("user_id", found.user.id); put("company_id", found.user.companyId) })
    }

    post("workspaces") {
        val session = session(call) ?: return@post
        val body = body(call)
        val accountId = body.long("account_id") ?: session.accountIds.first()
        val name = body.string("company_name")?.trim()
        if (accountId !in session.accountIds) return@post error(call, HttpStatusCode.Forbidden, "account_id", "Not your account", "forbidden")
        if (name.isNullOrEmpty()) return@post error(call, HttpStatusCode.UnprocessableEntity, "company_name", "Name is empty", "blank")
        val workspace = change { state ->
            val account = state.accounts.getValue(accountId)
            val companyId = state.nextId()
            state.companies[companyId] = CompanyRecord(
                Company(id = companyId, name = name, referralToken = tokens.randomString(12)),
                inviteToken = tokens.randomString(20),
                timeZone = body.string("timezone"),
            )
            val user = state.newUser(account, companyId, Role.ADMIN, UserState.Active)
            state.companies[companyId] = state.companies.getValue(companyId).let {
                CompanyRecord(it.company.copy(ownerId = user.user.id, employees = 1), it.inviteToken, it.timeZone)
            }
            state.workspace(user)
        }
        call.respond(workspace)
    }

    post("accounts/{id}/two_factor_auth/generate") {
        val account = ownAccount(call) ?: return@post
        val secret = change { account.otpSecret = if (account.otpActive) account.otpSecret else StubTokens.newOtpSecret(); account.otpSecret!! }
        call.respond(OtpSecret(url = "otpauth://totp/${account.email}?secret=$secret&issuer=stubserver", secret = secret))
    }

    post("accounts/{id}/two_factor_auth") {
        val account = ownAccount(call) ?: return@post
        val code = body(call).string("pin_code")
        val codes = change { state ->
            val secret = account.otpSecret
            if (account.otpActive || secret == null || code != StubTokens.totp(secret)) return@change null
            account.otpActive = true
            account.backupCodes = MutableList(8) { tokens.randomDigits(8) }
            account.backupCodes.toList()
        } ?: return@post error(call, HttpStatusCode.UnprocessableEntity, "pin_code", "Invalid code")
        call.respond(OtpCodesResponse(codes))
    }

    delete("accounts/{id}/two_factor_auth") {
        val account = ownAccount(call) ?: return@delete
        val code = body(call).string("pin_code")
        val done = change { state ->
            if (!account.otpActive || !otpMatches(account, code)) return@change false
            account.otpActive = false
            account.otpSecret = null
            account.backupCodes.clear()
            true
        }
        if (!done) return@delete error(call, HttpStatusCode.UnprocessableEntity, "pin_code", "Invalid code")
        call.respond(JsonObject(emptyMap()))
    }

    put("accounts/{id}/settings") {
        val account = ownAccount(call) ?: return@put
        val mailing = body(call).obj("settings")?.bool("ad_mailing")
        val result = change { state ->
            if (mailing != null) account.adMailing = mailing
            state.account(account)
        }
        call.respond(result)
    }

    post("push_registrations") {
        val session = session(call) ?: return@post
        val token = body(call).string("push_token")
        if (token.isNullOrEmpty()) return@post error(call, HttpStatusCode.UnprocessableEntity, "push_token", "No token", "blank")
        withState { state -> session.accountIds.forEach { state.pushTokens.getOrPut(it) { LinkedHashSet() } += token } }
        call.respond(JsonObject(emptyMap()))
    }
    delete("push_registrations") {
        val session = session(call) ?: return@delete
        val token = call.request.queryParameters["push_token"]
        val accounts = call.request.headers["account_id"]?.toLongOrNull()?.let { setOf(it) intersect session.accountIds } ?: session.accountIds
        withState { state -> accounts.forEach { state.pushTokens[it]?.remove(token) } }
        call.respond(JsonObject(emptyMap()))
    }

    // Single sign-on of a company set up for the email's domain, through its sign-in service (stubsignin.SsoProvider):
    // where the app sends the browser, the token endpoint it trades the code at, then the access token for a session.
    get("sso/oidc_settings/redirect_url") {
        val company = withState { it.ssoCompany(call.request.queryParameters["email"].orEmpty()) }
            ?: return@get error(call, HttpStatusCode.NotFound, "sso", "Single sign-on is not set up for this email", "not_found")
        call.respond(buildJsonObject {
            put("data", buildJsonObject {
                put("oauth_client", SSO_CLIENT)
                put("scope", "openid email")
                put("authorization_endpoint", "$baseUrl/sso/auth")
                put("callback_url", SSO_CALLBACK)
                put("kc_idp_hint", "company-${company.company.id}")
            })
        })
    }
    post("sso/oidc_settings/token") {
        val form = call.receiveParameters()
        val (status, answer) = SsoProvider.token(form.names().associateWith { form[it] })
        call.respondText(answer, ContentType.Application.Json, status)
    }
    post("sso/oidc_settings/exchange_token") {
        login(call, JsonObject(body(call) + ("provider" to JsonPrimitive("sso"))))
    }

    put("profile/email") {
        val user = caller(call) ?: return@put
        val body = body(call)
        val email = body.string("email")?.trim()?.lowercase().orEmpty()
        val ok = change { state ->
            if (!codeMatches(state, email, body.string("code_new"))) return@change false
            state.users[user.user.id] = user.also { it.user = it.user.copy(email = email) }
            state.accounts.getValue(user.accountId).email = email
            true
        }
        if (!ok) return@put error(call, HttpStatusCode.UnprocessableEntity, "email_code", "Invalid code")
        call.respond(AuthResponse(jwt = call.request.headers["Authorization"]!!.removePrefix("Bearer ").trim(), accountId = user.accountId))
    }
}

private fun otpMatches(account: AccountRecord, code: String?): Boolean {
    code ?: return false
    val secret = account.otpSecret
    if (secret != null && code == StubTokens.totp(secret)) return true
    return account.backupCodes.remove(code)
}

private fun codeMatches(state: StubState, email: String, code: String?): Boolean {
    val now = System.currentTimeMillis()
    return code != null && state.codes[email].orEmpty().any { it.code == code && now - it.issuedAt < CODE_LIFETIME_MS }
}

private suspend fun StubServer.ownAccount(call: ApplicationCall): AccountRecord? {
    val session = session(call) ?: return null
    val id = call.parameters["id"]?.toLongOrNull()
    val account = withState { state -> state.accounts[id]?.takeIf { it.id in session.accountIds } }
    if (account == null) notFound(call)
    return account
}

/** account/login: email with a mailed code or a password, or a VK ID code, Yandex ID or SSO token, then the OTP when two-factor is on. */
private suspend fun StubServer.login(call: ApplicationCall, body: JsonObject) {
    // VK ID, Yandex ID and SSO (stand-ins: stubsignin.SignInServices, SsoProvider) say whose code or token it is.
    val provider = body.string("provider")
    val providerEmail = when (provider) {
        null -> null
        "vk" -> SignInServices.redeemVkCode(body.string("code"), body.string("code_verifier"), body.string("state"), body.string("device_id"))
        "yandex" -> SignInServices.yandexUserOf(body.string("access_token"))
        "sso" -> SsoProvider.userOf(body.string("access_token"))
        else -> return error(call, HttpStatusCode.UnprocessableEntity, "provider", "Sign-in provider is not available")
    }
    if (provider != null && providerEmail == null) {
        return error(call, HttpStatusCode.UnprocessableEntity, "provider", "The sign-in service did not confirm the code")
    }
    val email = (providerEmail ?: body.string("email"))?.trim()?.lowercase()
    if (email.isNullOrEmpty()) return error(call, HttpStatusCode.UnprocessableEntity, "account.email", "Email is empty", "blank")
    val code = body.string("code")
    val password = body.string("password")
    val otp = body.string("otp_attempt")
    // Accounts already signed in on this device stay in the new token.
    val earlier = tokens.verify(call.request.headers["Authorization"])?.accountIds.orEmpty()
    val outcome: Pair<String, Any?> = change { state ->
        var account = state.accountByEmail(email)
        when {
            providerEmail != null -> {}
            password != null -> if (account?.password == null || account.password != password) return@change "password" to null
            code != null -> if (!codeMatches(state, email, code)) return@change "email_code" to null
            else -> return@change "email_code" to null
        }
        val isNew = account == null
        if (account != null && account.otpActive) {
            if (otp == null) return@change "otp" to account.id
            if (!otpMatches(account, otp)) return@change "otp_attempt" to null
        }
        if (account == null) account = state.newAccount(email)
        // A used code is spent.
        if (code != null && provider == null) state.codes[email]?.removeAll { it.code == code }
        // Invited users of this email become active once they sign in.
        state.usersOf(account.id).filter { it.user.state == UserState.Invited }.forEach { it.user = it.user.copy(state = UserState.Active) }
        "ok" to AuthResponse(isNew = isNew, jwt = tokens.issue(earlier + account.id), accountId = account.id)
    }
    when (outcome.first) {
        "ok" -> call.respond(outcome.second as AuthResponse)
        "otp" -> call.respond(AuthResponse(accountId = outcome.second as Long, reason = "require_otp_2fa"))
        "otp_attempt" -> error(call, HttpStatusCode.UnprocessableEntity, "otp_attempt", "Invalid one-time password")
        "password" -> error(call, HttpStatusCode.UnprocessableEntity, "password", "Invalid email or password")
        else -> error(call, HttpStatusCode.UnprocessableEntity, "email_code", "Invalid code")
    }
}
