package app.httpcore

import app.events.Definition
import request.Payload
import response.HttpResponse

/**
 * Each key's type parameter fixes the type of value stored under it.
 */
val headersKey = Definition<Payload>()
val bodyKey = Definition<Payload>()
val requestKey = Definition<HttpResponse>()
val exceptionKey = Definition<ResponseCause>()
val clientKey = Definition<HttpResponse>()
