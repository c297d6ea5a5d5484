package oauth

import Ze.a_2
import Ze.b_2
import Ze.c_2
import Ze.d_2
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

    // Remembered so the config is built once, not on every recomposition.
    val loginJotai = remember {
        val config = b_2(context, true)
        d_2.a.a(config)
    }

    // Registered during composition; the returned lambda only launches it.
    val launcher = rememberLauncherForActivityResult(loginJotai.a()) { result ->
        when (result) {
            // This result fires neither callback.
            c_2.a_2 -> {}

            is c_2.b_2 -> {
                onFailure(result.a().localizedMessage!!)
            }

            is c_2.c_3 -> {
                onSuccess(result.a().a())
            }
        }
    }

    return {
        launcher.launch(a_2())
    }
}
