package app.auth.yandex

import com.yandex.authsdk.YandexAuthOptions
import com.yandex.authsdk.YandexAuthSdk

/**
 * Creates [YandexAuthSdk] instances.
 */
interface AuthClientFactory {
    /**
     * Creates a new auth client instance.
     * @return auth client instance.
     */
    fun createClient(): YandexAuthSdk

    /**
     * Always returns a DefaultAuthClientFactory bound to the given options.
     */
    companion object {
        /**
         * Creates an AuthClientFactory instance based on provided options.
         * @param options auth client options.
         * @return auth client factory instance.
         */
        fun create(options: YandexAuthOptions): AuthClientFactory =
            DefaultAuthClientFactory(options)
    }
}
