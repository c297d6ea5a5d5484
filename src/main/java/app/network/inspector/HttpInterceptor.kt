package app.network.inspector

import android.content.Context
import okhttp3.Interceptor
import okhttp3.Response

/**
 * An OkHttp Interceptor that forwards every request unchanged.
 */
class HttpInterceptor private constructor(builder: Builder): Interceptor {

    /**
     * Passes the request through as is and returns the response from the rest of the chain.
     */
    override fun intercept(chain: Interceptor.Chain): Response {
        return chain.proceed(chain.request())
    }

    /**
     * Builds [HttpInterceptor] instances.
     */
    class Builder(val context: Context) {

        /**
         * Accepts whether recorded http transactions are collected; the value is ignored.
         */
        fun setEnabled(enable: Boolean): Builder {
            return this
        }

        /**
         * Accepts the maximum length of request and response content to buffer in memory;
         * the value is ignored.
         */
        fun setMaxContentLength(length: Long): Builder {
            return this
        }

        /**
         * Accepts request and response headers that should be redacted; the value is ignored.
         */
        fun setRedactedHeaders(headerNames: Iterable<String>): Builder {
            return this
        }

        /**
         * Accepts a collector for HTTP transactions; the value is ignored.
         */
        fun setCollector(collector: RetentionConfig): Builder {
            return this
        }

        /**
         * Each call creates a new interceptor. The builder's settings are not read by it.
         */
        fun build(): HttpInterceptor {
            return HttpInterceptor(this)
        }

    }
}
