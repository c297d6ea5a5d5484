/*
 * Holds one HTTP-style response: status code, request and response times in milliseconds, headers,
 * optional body and an untyped delegate.
 */
package network.response

import coil3.network.NetworkHeaders

data class NetworkResponse(
    val code: Int = 200,
    val requestMillis: Long = 0,
    val responseMillis: Long = 0,
    val headers: NetworkHeaders = NetworkHeaders.EMPTY,
    val body: ResponseBody? = null,
    val delegate: Any? = null
)
