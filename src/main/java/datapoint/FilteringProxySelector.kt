/*
 * Wraps a delegate proxy selector and passes its proxy list through a port check, so a caller
 * never receives an endpoint with an unusable port. Failure reports go straight to the delegate
 * unchanged. A companion fallback answering direct connections stands in when the platform default
 * cannot be read.
 */
package datapoint

import java.io.IOException
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ProxySelector
import java.net.SocketAddress
import java.net.URI

/**
 * Wraps a [ProxySelector] and drops proxies whose port is outside 1..65535.
 */
internal class FilteringProxySelector(private val proxySelector: ProxySelector) : ProxySelector() {

    override fun select(uri: URI): List<Proxy> {
        val proxies = proxySelector.select(uri)
        // For example, a proxy on port 0 is dropped, while a DIRECT proxy has a null address and
        // is kept by the else branch.
        return proxies.filter { proxy ->
            when (val address = proxy.address()) {
                is InetSocketAddress -> address.port in 1..65535
                else -> true
            }
        }.toList()
    }

    override fun connectFailed(uri: URI, sa: SocketAddress, ioe: IOException) {
        proxySelector.connectFailed(uri, sa, ioe)
    }

    companion object {
        /**
         * Uses a selector that picks no proxy when reading the default selector throws.
         */
        fun defaultSelector(): ProxySelector =
            runCatching { ProxySelector.getDefault() }.getOrDefault(NoProxySelector)

        private object NoProxySelector : ProxySelector() {
            // A single NO_PROXY entry means every URI connects directly; failures are ignored
            // because there is no proxy to mark as bad.
            override fun select(uri: URI?): List<java.net.Proxy> = listOf(java.net.Proxy.NO_PROXY)

            override fun connectFailed(uri: URI?, sa: SocketAddress?, ioe: IOException?) = Unit
        }
    }
}
