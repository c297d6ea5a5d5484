// Stand-in for a company's single sign-on service (an OpenID Connect identity provider), which can't be
// had here. Its authorization page (GET /sso/auth, served by the stubs/ server) answers the browser at
// once for the person signed in to the service in this device's browser: it sends the browser back to the
// app's redirect URI with a one-time code and the request's state. Its token endpoint ([token], which the
// stubs/ server serves at the app's token endpoint) trades the code, for the client, redirect URI and PKCE
// verifier it was issued for, for an access token; and it tells the stubs/ server whose an access token is.
package stubsignin

import io.ktor.http.HttpStatusCode
import io.ktor.http.URLBuilder
import io.ktor.server.response.respondRedirect
import io.ktor.server.response.respondText
import io.ktor.server.routing.Route
import io.ktor.server.routing.get

object SsoProvider {
    /** The email of the person signed in to the company's sign-in service in this device's browser. */
    @Volatile
    var signedIn: String = "sso.user@corp.example.test"

    private class Code(val clientId: String, val redirectUri: String, val challenge: String?, val email: String)

    private val codes = HashMap<String, Code>()
    private val accessTokens = HashMap<String, String>()

    /** Where the authorization page sends the browser: [redirectUri] with a code for [signedIn] and [state]. */
    @Synchronized
    fun authorize(clientId: String, redirectUri: String, state: String?, codeChallenge: String?): String {
        val code = SignInServices.randomString(24)
        codes[code] = Code(clientId, redirectUri, codeChallenge, signedIn)
        return URLBuilder(redirectUri).apply {
            parameters.append("code", code)
            state?.let { parameters.append("state", it) }
        }.buildString()
    }

    /** The token endpoint's answer to an authorization_code grant's [form]: an access token, or an OAuth error (400). */
    @Synchronized
    fun token(form: Map<String, String?>): Pair<HttpStatusCode, String> {
        val issued = form["code"]?.let { codes.remove(it) }
        if (form["grant_type"] != "authorization_code" || issued == null || issued.clientId != form["client_id"] ||
            issued.redirectUri != form["redirect_uri"] || issued.challenge != SignInServices.s256(form["code_verifier"])) {
            return HttpStatusCode.BadRequest to """{"error":"invalid_grant"}"""
        }
        val token = SignInServices.randomString(24).also { accessTokens[it] = issued.email }
        return HttpStatusCode.OK to """{"access_token":"$token","token_type":"Bearer","expires_in":300}"""
    }

    /** The email whose access [token] this is, or null. */
    @Synchronized
    fun userOf(token: String?): String? = accessTokens[token]

    /** The authorization page, under the server's root. */
    fun routes(route: Route) = with(route) {
        get("/sso/auth") {
            val query = call.request.queryParameters
            val clientId = query["client_id"]
            val redirectUri = query["redirect_uri"]
            if (query["response_type"] != "code" || clientId == null || redirectUri == null) {
                return@get call.respondText("Bad authorization request", status = HttpStatusCode.BadRequest)
            }
            call.respondRedirect(authorize(clientId, redirectUri, query["state"], query["code_challenge"]))
        }
    }
}
