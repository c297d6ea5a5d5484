package app.auth.yandex

class DefaultAuthClientFactory(
    private val options: AuthClientOptions
) : AuthClientFactory {

    /**
     * Every call builds a new client from the same options instance.
     */
    override fun createClient(): YandexAuthClient = YandexAuthClient(options)

}
