/*
 * Builds the app's HTTP stack as a Koin module: a logging interceptor, an inspector interceptor, a
 * standalone OkHttp client registered under the name "socket", one ConnectionPool, and a Ktor
 * HttpClient running on the OkHttp engine. The Ktor client takes the shared pool and the same
 * inspector singleton. For every Ktor request it builds default headers from the IdTokenStore,
 * device build data and an optional StringMapSource, and loading the token can block the calling
 * thread. Error responses become exceptions. A 401 for a user whose id is not -1 is logged with
 * its request and fires a deeplink PendingIntent on the main thread.
 */
package app.di4

import android.app.PendingIntent
import android.content.Context
import android.os.Build
import app.network.inspector.HttpInterceptor
import app.network.inspector.RetentionConfig
import com.belbero.model.bootstrap.IdToken
import core.R
import app.deeplink.createDeeplinkIntent
import app.extensions.android.immutableFlag
import io.ktor.client.HttpClient
import io.ktor.client.HttpClientConfig
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.engine.okhttp.OkHttpConfig
import io.ktor.client.plugins.DefaultRequest
import io.ktor.client.plugins.HttpCallValidatorConfig
import io.ktor.client.plugins.HttpResponseValidator
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.ResponseException
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.contentnegotiation.ContentNegotiationConfig
import io.ktor.client.plugins.defaultRequest
import io.ktor.client.plugins.logging.LogLevel
import io.ktor.client.plugins.logging.Logger
import io.ktor.client.plugins.logging.Logging
import io.ktor.client.plugins.logging.LoggingConfig
import io.ktor.client.request.headers
import io.ktor.http.ContentType
import io.ktor.http.HeadersBuilder
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.serialization.kotlinx.json.json
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import okhttp3.ConnectionPool
import logging.LogSeverity
import logging.LoggerHolder
import app.model.BlockingInfo
import datapoint.FilteringProxySelector
import datapoint.StringMapSource
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import org.koin.android.ext.koin.androidContext
import org.koin.core.module.Module
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope
import org.koin.dsl.module
import app.json.joda.createJson
import app.store.IdTokenStore
import timber.log.Timber

val apiModule = module {
    defineDependencies(this)
}

/**
 * Koin singles are created lazily on first lookup, so the order of registration does not matter.
 * The factories below fetch the interceptors and the pool with get, and both clients receive the
 * same HttpInterceptor instance.
 */
private fun defineDependencies(module: Module) {
    module.single { createLoggingInterceptor() }
    module.single { createHttpInterceptor(this) }
    module.single(named("socket")) { createOkHttpClient(this) }
    module.single { createOkHttpComponent() }
    module.single { createHttpClient(this) }
}

private fun configureContentNegotiation(config: ContentNegotiationConfig) {
    config.json(createJson())
}

/**
 * Ktor's plugin logging at INFO goes through Timber under the "Ktor" tag, separately from the
 * OkHttp HttpLoggingInterceptor.
 */
private fun configureLogging(config: LoggingConfig) {
    config.level = LogLevel.INFO
    config.logger = object : Logger {
        override fun log(message: String) {
            Timber.tag("Ktor").i(message)
        }
    }
}

/**
 * The inspector keeps bodies of up to 250000 bytes.
 */
private fun createHttpInterceptor(scope: Scope) = HttpInterceptor.Builder(scope.get<Context>())
    .setCollector(RetentionConfig(scope.get<Context>()))
    .setMaxContentLength(250000L)
    .setRedactedHeaders(emptySet<String>())
    .setEnabled(false)
    .build()

/**
 * This client is not given the shared ConnectionPool, so its connections stay separate from the
 * Ktor client's. It also carries the HEADERS-level logging interceptor, which the Ktor engine does
 * not add.
 */
private fun createOkHttpClient(scope: Scope) = OkHttpClient.Builder()
    .connectTimeout(20L, TimeUnit.SECONDS)
    .pingInterval(5L, TimeUnit.SECONDS)
    .readTimeout(1L, TimeUnit.MINUTES)
    .writeTimeout(1L, TimeUnit.MINUTES)
    .retryOnConnectionFailure(true)
    .addInterceptor(scope.get<HttpLoggingInterceptor>())
    .addInterceptor(scope.get<HttpInterceptor>())
    .proxySelector(FilteringProxySelector(FilteringProxySelector.defaultSelector()))
    .build()

/**
 * A single pool, injected into the Ktor engine through configureOkHttp, so connections are reused
 * across all Ktor calls.
 */
private fun createOkHttpComponent() = ConnectionPool()

private fun createLoggingInterceptor(): HttpLoggingInterceptor {
    val loggingInterceptor = HttpLoggingInterceptor(::logMessage)
    loggingInterceptor.level = HttpLoggingInterceptor.Level.HEADERS
    return loggingInterceptor
}

private fun logMessage(message: String) {
    Timber.log(4, message)
}

/**
 * Dependencies are resolved once, when the client is built, and captured by the config lambdas. A
 * missing StringMapSource gives null, and then no extra headers are added.
 */
private fun createHttpClient(scope: Scope): HttpClient {
    val idTokenStore = scope.get<IdTokenStore>()
    val context = scope.androidContext()
    val stringMapSource: StringMapSource? = scope.getOrNull()

    return HttpClient(OkHttp) {
        configureEngine(scope)

        // With this set, responses with a status of 300 or above throw ResponseException
        // subclasses, which is how a 401 reaches the validator below.
        expectSuccess = true

        HttpResponseValidator {
            configureResponseValidator(idTokenStore, this, context)
        }

        install(ContentNegotiation) { configureContentNegotiation(this) }
        install(Logging) { configureLogging(this) }
        // The plugin is installed with no values, so it sets no timeout itself. It only lets
        // individual requests set their own.
        install(HttpTimeout)

        // Ktor runs this block for each request, so the token is read and the headers are rebuilt
        // on every call.
        defaultRequest {
            configureDefaultRequest(context, stringMapSource, idTokenStore)
        }
    }
}

private fun DefaultRequest.DefaultRequestBuilder.configureDefaultRequest(
    context: Context,
    stringMapSource: StringMapSource?,
    idTokenStore: IdTokenStore
) {
    headers {
        addDefaultHeaders(context, stringMapSource, idTokenStore)
    }
    // The trailing slash makes relative request paths append after "/api/v3/" instead of replacing
    // its last segment.
    url(context.getString(R.string.base_url) + "/api/v3/")
}

private fun HeadersBuilder.addDefaultHeaders(
    context: Context,
    stringMapSource: StringMapSource?,
    idTokenStore: IdTokenStore
) {
    // A builder that holds the "X-Multipart" marker loses the marker and gets no JSON
    // Content-Type. Any other builder gets application/json.
    if (this.contains("X-Multipart")) {
        this.remove("X-Multipart")
    } else {
        append(HttpHeaders.ContentType, ContentType.Application.Json.toString())
    }

    append("x-version", "3.14")
    append("platform", "android")
    append("x-api", "true")
    // The value reads "<manufacturer> <product>; <release>; <versionName>", with the three parts
    // joined by "; ".
    append("User-Agent", listOf(
        "${Build.MANUFACTURER} ${Build.PRODUCT}",
        "${Build.VERSION.RELEASE}",
        context.packageManager.getPackageInfo(context.packageName, 0).versionName,
    ).joinToString("; "))

    // This call can block the request thread when the cached token is incomplete.
    val (userId, jwtCode) = loadIdToken(idTokenStore)
    // An empty JWT sends the request unauthenticated, and that is only reported in a DEBUG log.
    if (jwtCode.isNotEmpty()) {
        append("Authorization", "Bearer $jwtCode")
    } else {
        val loggerHolder = LoggerHolder
        if (loggerHolder.config.isLoggable(LogSeverity.DEBUG, "AuthHttpRequests")) {
            loggerHolder.writer.log(LogSeverity.DEBUG, "AuthHttpRequests", "Making request without Authorization")
        }
    }
    // The DEBUG message here is also written when user-id is already present, not only when the id
    // is zero or negative.
    if (userId > 0 && !this.contains("user-id")) {
        append("user-id", userId.toString())
    } else {
        val loggerHolder = LoggerHolder
        if (loggerHolder.config.isLoggable(LogSeverity.DEBUG, "AuthHttpRequests")) {
            loggerHolder.writer.log(LogSeverity.DEBUG, "AuthHttpRequests", "Making request without user-id")
        }
    }

    // Extra headers are appended last. append adds a value, so a key that already exists ends up
    // with two values instead of being replaced.
    stringMapSource?.asMap()?.forEach { (key, value) ->
        append(key, value)
    }
}

// Uses the cached token when complete, otherwise blocks until the store delivers one
private fun loadIdToken(idTokenStore: IdTokenStore): IdToken = idTokenStore.currentValue().takeIf { it.id > 0 && it.jwt.isNotEmpty() }
    ?: runBlocking {
        // The value that firstValue returns is used as it is, with no second check of id or jwt,
        // so the checks above can still leave headers out.
        idTokenStore.firstValue()
    }

/**
 * The engine gets only the inspector interceptor. Logging on this client comes from the Ktor
 * Logging plugin.
 */
private fun HttpClientConfig<OkHttpConfig>.configureEngine(scope: Scope) {
    engine {
        addInterceptor(scope.get<HttpInterceptor>())
        config {
            configureOkHttp(scope, this)
        }
    }
}

private fun configureOkHttp(scope: Scope, builder: OkHttpClient.Builder) {
    builder.connectionPool(scope.get<ConnectionPool>())
}

private fun configureResponseValidator(
    idTokenStore: IdTokenStore,
    responseValidatorConfig: HttpCallValidatorConfig,
    context: Context
) {
    // Every failure's stack trace is printed, but only a ResponseException with status 401 goes
    // further.
    responseValidatorConfig.handleResponseExceptionWithRequest { cause, request ->
        cause.printStackTrace()

        if (cause is ResponseException && cause.response.status == HttpStatusCode.Unauthorized) {
            // This reads the store's current first value, not the token that was sent. An id of -1
            // ends the handling with no log and no deeplink.
            val idToken = idTokenStore.firstValue()
            if (idToken.id == -1L) {
                return@handleResponseExceptionWithRequest
            }
            val loggerHolder = LoggerHolder
            if (loggerHolder.config.isLoggable(LogSeverity.DEBUG, "AuthHttpRequests")) {
                val writer = loggerHolder.writer
                val sb = StringBuilder()
                sb.appendLine("Request returned 401 Unauthorized:")
                sb.appendLine("${request.method.value} ${request.url}")
                // Comparing the headers that were actually sent with the store's state now shows
                // whether the credential was missing when the request was sent or is still
                // missing.
                if (request.headers["Authorization"] == null) {
                    sb.appendLine("ALARM!!! Authorization header missing")
                    if (idTokenStore.firstValue().jwt.isBlank()) {
                        sb.appendLine("JWT missing now")
                    }
                }
                if (request.headers["user-id"] == null) {
                    sb.appendLine("ALARM!!! user-id header missing")
                    if (idTokenStore.firstValue().id < 0) {
                        sb.appendLine("UserID missing now")
                    }
                }

                // The bearer token is masked so it does not end up in the log
                sb.appendLine(request.headers.toString().replace(Regex("Bearer [^\\],]+"), "Bearer <redacted>"))
                // This logs the string form of the outgoing content object, which is not
                // necessarily the body bytes.
                sb.appendLine(request.content.toString())

                writer.log(LogSeverity.DEBUG, "AuthHttpRequests", sb.toString())
            }

            // Because request code 0 and FLAG_UPDATE_CURRENT are used, each 401 reuses the same
            // PendingIntent and replaces its extras. The intent always carries immediate = true
            // and an empty BlockingInfo.
            withContext(Dispatchers.Main) {
                // The handler returns normally after sending, so Ktor still rethrows the original
                // ResponseException to the caller.
                PendingIntent.getActivity(
                    context, 0,
                    createDeeplinkIntent(
                        deeplink = BlockingInfo(),
                        context = context,
                        immediate = true,
                    ),
                    PendingIntent.FLAG_UPDATE_CURRENT.or(immutableFlag)
                ).send()
            }
        }
    }
}
