// Stand-in for the Yandex ID sign-in SDK's (com.yandex.authsdk) options, which the registry does not
// serve: the context and whether the SDK logs.
package com.yandex.authsdk

import android.content.Context

class YandexAuthOptions(val context: Context, val loggingEnabled: Boolean = false)
