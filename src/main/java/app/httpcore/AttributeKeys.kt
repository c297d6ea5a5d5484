/*
 * Declares five Definition keys, each typed by the request builder, response or ResponseCause
 * value it belongs with.
 */
package app.httpcore

import app.events.Definition
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.statement.HttpResponse

val headersKey = Definition<HttpRequestBuilder>()
val bodyKey = Definition<HttpRequestBuilder>()
val requestKey = Definition<HttpResponse>()
val exceptionKey = Definition<ResponseCause>()
val clientKey = Definition<HttpResponse>()
