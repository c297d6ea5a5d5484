// Stand-in for the Yandex ID sign-in SDK (com.yandex.authsdk), which the registry does not serve.
// Yandex ID cannot be reached from this build: its sign-in contract answers at once, without
// starting any activity, with a failure; no token is ever handed out.
package com.yandex.authsdk

import android.content.Context
import android.content.Intent
import androidx.activity.result.contract.ActivityResultContract
import app.auth.yandex.YandexAuthLoginOptions

class YandexAuthSdk(val options: YandexAuthOptions) {

    val contract: ActivityResultContract<YandexAuthLoginOptions, YandexAuthResult> = Contract()

    private class Contract : ActivityResultContract<YandexAuthLoginOptions, YandexAuthResult>() {
        override fun createIntent(context: Context, input: YandexAuthLoginOptions): Intent =
            throw UnsupportedOperationException(UNAVAILABLE)

        override fun getSynchronousResult(
            context: Context,
            input: YandexAuthLoginOptions,
        ): SynchronousResult<YandexAuthResult> =
            SynchronousResult(YandexAuthResult.Failure(YandexAuthException(UNAVAILABLE)))

        override fun parseResult(resultCode: Int, intent: Intent?): YandexAuthResult =
            YandexAuthResult.Cancelled
    }

    companion object {
        private const val UNAVAILABLE = "Yandex ID is not available"

        fun create(options: YandexAuthOptions): YandexAuthSdk = YandexAuthSdk(options)
    }
}
