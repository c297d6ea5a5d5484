// The stubs/ stand-in for the app's server: its HTTPS listener (the app's baseUrl, https://127.0.0.1:8443, where
// SsoScreen sends the token request), serving the same routes as the HTTP one by passing each request on to it,
// with a self-signed certificate for 127.0.0.1 made when the first server of the process starts.
package stubserver

import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import java.security.cert.X509Certificate
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

private val keys: KeyStore by lazy {
    val file = File.createTempFile("stubserver", ".p12").apply { delete(); deleteOnExit() }
    ProcessBuilder("${System.getProperty("java.home")}/bin/keytool", "-genkeypair", "-keystore", file.path, "-storepass", "secret",
        "-alias", "stub", "-keyalg", "RSA", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1", "-validity", "1").inheritIO().start().waitFor()
    KeyStore.getInstance("PKCS12").apply { file.inputStream().use { load(it, "secret".toCharArray()) } }
}

/** The HTTPS listener's certificate, which a device trusts as it trusts a company's CA. */
val StubServer.certificate: X509Certificate get() = keys.getCertificate("stub") as X509Certificate

private val passOn = OkHttpClient.Builder().followRedirects(false).build()
private val hopHeaders = setOf("host", "content-length", "connection", "transfer-encoding", "accept-encoding")

/** Listens over HTTPS on [port] of 127.0.0.1 (0 takes a free port), passing each request on to [server]'s HTTP listener. */
internal fun httpsListener(server: StubServer, port: Int): HttpsServer = HttpsServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
    // The TLS of the process (under Robolectric the device's: Conscrypt, its first provider).
    httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS").apply {
        init(KeyManagerFactory.getInstance("PKIX").apply { init(keys, "secret".toCharArray()) }.keyManagers, null, null)
    })
    createContext("/") { exchange ->
        val bytes = exchange.requestBody.readBytes()
        val body = if (exchange.requestMethod in setOf("GET", "HEAD")) null
            else bytes.toRequestBody(exchange.requestHeaders.getFirst("Content-Type")?.toMediaType())
        val request = Request.Builder().url(server.baseUrl + exchange.requestURI).method(exchange.requestMethod, body).apply {
            exchange.requestHeaders.filterKeys { it.lowercase() !in hopHeaders }.forEach { (name, values) -> values.forEach { addHeader(name, it) } }
        }.build()
        passOn.newCall(request).execute().use { answer ->
            val answered = answer.body.bytes()
            answer.headers.filter { it.first.lowercase() !in hopHeaders }.forEach { (name, value) -> exchange.responseHeaders.add(name, value) }
            exchange.sendResponseHeaders(answer.code, if (answered.isEmpty()) -1 else answered.size.toLong())
            exchange.responseBody.use { it.write(answered) }
        }
    }
    start()
}
