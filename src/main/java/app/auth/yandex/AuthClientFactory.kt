package app.auth.yandex

/**
 * Creates [YandexAuthClient] instances.
 */
interface AuthClientFactory {
    /**
     * Creates a new auth client instance.
     * @return auth client instance.
     */
    fun createClient(): YandexAuthClient

    /**
     * Always returns a DefaultAuthClientFactory bound to the given options.
     */
    companion object {
        /**
         * Creates an AuthClientFactory instance based on provided options.
         * @param options auth client options.
         * @return auth client factory instance.
         */
        fun create(options: AuthClientOptions): AuthClientFactory =
            DefaultAuthClientFactory(options)
    }
}
