// Stand-in for the Yandex ID sign-in SDK's (com.yandex.authsdk) sign-in result, token and error,
// which the registry does not serve.
package com.yandex.authsdk

sealed class YandexAuthResult {
    object Cancelled : YandexAuthResult()
    class Failure(val exception: YandexAuthException) : YandexAuthResult()
    class Success(val token: YandexAuthToken) : YandexAuthResult()
}

class YandexAuthToken(val value: String)

class YandexAuthException(message: String) : Exception(message)
