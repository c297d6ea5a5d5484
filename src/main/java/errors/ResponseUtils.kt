package errors

import datapoint.Result
import io.ktor.client.plugins.ResponseException
import io.ktor.http.HttpStatusCode

/**
 * False for any error other than ResponseException; otherwise true when its response status is 401.
 */
val Result.Error<*>.isUnauthorized: Boolean
    get() = (error as? ResponseException)?.response?.status == HttpStatusCode.Unauthorized
