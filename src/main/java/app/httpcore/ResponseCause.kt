package app.httpcore

import io.ktor.client.statement.HttpResponse

/**
 * Holds a [response] together with the [cause] raised for it
 */
@Suppress("unused")
class ResponseCause(private val response: HttpResponse, private val cause: Throwable)
