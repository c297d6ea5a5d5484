package testing

import java.security.KeyStore
import java.security.cert.Certificate
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory

/** As the device: trusts [certificate] over HTTPS, as a company's CA installed on it, until the returned undo runs. */
fun trust(certificate: Certificate): () -> Unit {
    val system = HttpsURLConnection.getDefaultSSLSocketFactory()
    val store = KeyStore.getInstance("PKCS12").apply { load(null); setCertificateEntry("ca", certificate) }
    HttpsURLConnection.setDefaultSSLSocketFactory(SSLContext.getInstance("TLS").apply {
        init(null, TrustManagerFactory.getInstance("PKIX").apply { init(store) }.trustManagers, null)
    }.socketFactory)
    return { HttpsURLConnection.setDefaultSSLSocketFactory(system) }
}
