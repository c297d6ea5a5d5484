/*
 * Extension helpers that append values to a request's URL query parameters, including the ones
 * named as headers.
 */
package request.dsl

import io.ktor.client.request.HttpRequestBuilder
import io.ktor.http.ParametersBuilder

fun ParametersBuilder.addStringParam(name: String, value: String?) {

    // Blank strings such as spaces are skipped like null.
    if (value != null && value.isNotBlank()) append(name, value)
}

fun ParametersBuilder.addObjectParam(name: String, value: Any?) {

    if (value != null) append(name, value.toString())
}

/**
 * Zero and negative values are skipped, so 0 is never sent.
 */
fun ParametersBuilder.addPositiveLong(name: String, value: Long?) {

    if (value != null && value > 0) append(name, value.toString())
}

fun HttpRequestBuilder.addStringHeader(name: String, value: String?) = url.parameters.addStringParam(name, value)

fun HttpRequestBuilder.addObjectHeader(name: String, value: Any?) = url.parameters.addObjectParam(name, value)

/**
 * Appends every value under one key, each converted with toString.
 */
fun HttpRequestBuilder.addHeaders(key: String, vararg values: Any) {

    url.parameters.appendAll(key, values.map { it.toString() })
}

/**
 * Null or empty collections add nothing; otherwise each element goes under the same key.
 */
fun HttpRequestBuilder.addHeaderList(key: String, value: Collection<Any>?) {

    if (value != null && value.isNotEmpty()) {
        url.parameters.appendAll(key, value.map { it.toString() })
    }
}

/** [addHeaderList] and [addObjectHeader] under the names that the folder and task repositories call. */
fun HttpRequestBuilder.parameterList(key: String, value: Collection<Any>?) = addHeaderList(key, value)

fun HttpRequestBuilder.listParam(key: String, value: Collection<Any>?) = addHeaderList(key, value)

fun HttpRequestBuilder.param(name: String, value: Any?) = addObjectHeader(name, value)
