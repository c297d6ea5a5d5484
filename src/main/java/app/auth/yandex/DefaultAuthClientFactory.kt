/*
 * Each createClient call returns a new YandexAuthSdk, and every one is built from the same stored
 * options.
 */
package app.auth.yandex

import com.yandex.authsdk.YandexAuthOptions
import com.yandex.authsdk.YandexAuthSdk

class DefaultAuthClientFactory(
    private val options: YandexAuthOptions
) : AuthClientFactory {

    override fun createClient(): YandexAuthSdk = YandexAuthSdk(options)

}
