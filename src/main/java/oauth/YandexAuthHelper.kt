/*
 * Wraps Yandex sign-in as a Compose helper whose returned lambda launches the SDK's login
 * activity. The result comes back through the activity-result launcher and is routed to onSuccess
 * with the token value or to onFailure with an error message.
 */
package oauth

import app.auth.yandex.YandexAuthLoginOptions
import com.yandex.authsdk.YandexAuthOptions
import com.yandex.authsdk.YandexAuthResult
import com.yandex.authsdk.YandexAuthSdk
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext

@Composable
fun rememberYandexAuthHelper(
    onSuccess: (String) -> Unit,
    onFailure: (String) -> Unit
): () -> Unit {
    val context = LocalContext.current

    // Created once for the composable's lifetime, using the context seen on first composition.
    val loginJotai = remember {
        val config = YandexAuthOptions(context, true)
        YandexAuthSdk.create(config)
    }

    val launcher = rememberLauncherForActivityResult(loginJotai.contract) { result ->
        when (result) {
            // A cancelled login calls neither callback.
            YandexAuthResult.Cancelled -> {}

            is YandexAuthResult.Failure -> {
                // Falls back to the exception's toString() when it has no localized message.
                onFailure(result.exception.localizedMessage ?: result.exception.toString())
            }

            is YandexAuthResult.Success -> {
                onSuccess(result.token.value)
            }
        }
    }

    return {
        // Each call starts a new login; the outcome arrives in the launcher callback above.
        launcher.launch(YandexAuthLoginOptions())
    }
}
