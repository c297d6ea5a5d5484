package app.httpcore

import app.events.Definition
import io.ktor.client.request.HttpRequestBuilder as Payload
import io.ktor.client.statement.HttpResponse

/**
 * Each key's type parameter fixes the type of value stored under it.
 */
val headersKey = Definition<Payload>()
val bodyKey = Definition<Payload>()
val requestKey = Definition<HttpResponse>()
val exceptionKey = Definition<ResponseCause>()
val clientKey = Definition<HttpResponse>()
