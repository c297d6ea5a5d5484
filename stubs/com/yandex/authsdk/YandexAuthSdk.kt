// Stand-in for the Yandex ID sign-in SDK (com.yandex.authsdk), which the registry does not serve.
// Its sign-in contract answers at once, without starting any activity, with an access token of the
// person signed in to the Yandex ID stand-in on this device (stubsignin.SignInServices).
package com.yandex.authsdk

import android.content.Context
import android.content.Intent
import androidx.activity.result.contract.ActivityResultContract
import app.auth.yandex.YandexAuthLoginOptions
import stubsignin.SignInServices

class YandexAuthSdk(val options: YandexAuthOptions) {

    val contract: ActivityResultContract<YandexAuthLoginOptions, YandexAuthResult> = Contract()

    private class Contract : ActivityResultContract<YandexAuthLoginOptions, YandexAuthResult>() {
        override fun createIntent(context: Context, input: YandexAuthLoginOptions): Intent =
            throw UnsupportedOperationException(UNAVAILABLE)

        override fun getSynchronousResult(
            context: Context,
            input: YandexAuthLoginOptions,
        ): SynchronousResult<YandexAuthResult> =
            SynchronousResult(YandexAuthResult.Success(YandexAuthToken(SignInServices.issueYandexToken())))

        override fun parseResult(resultCode: Int, intent: Intent?): YandexAuthResult =
            YandexAuthResult.Cancelled
    }

    companion object {
        private const val UNAVAILABLE = "Yandex ID is not available"

        fun create(options: YandexAuthOptions): YandexAuthSdk = YandexAuthSdk(options)
    }
}
