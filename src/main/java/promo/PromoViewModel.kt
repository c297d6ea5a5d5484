/*
 * Runs VK and Yandex sign-in and reports progress and errors to the screen as UI actions on a
 * shared flow. PKCE data is generated at construction and again on request, then held in a state
 * flow that the screen passes to the VK helper. A VK login reads the current value to send its
 * verifier and state. Each login emits a loading action, delegates to the login component, and
 * then triggers that action; an email error emits a dialog followed by a reset.
 */
package promo

import actions2.DialogAction
import actions2.LoadingDialogAction
import actions2.ResetAction
import actions2.UiAction
import android.util.Base64
import app.phone.collectFirst
import app.navigation.BaseViewModel
import com.belbero.model.account.AuthRequest
import com.belbero.model.account.VkAuthRequest
import java.nio.charset.Charset
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import app.login2.LoginComponent
import login2.LoginDialogs
import pkce.PkceData

class PromoViewModel: BaseViewModel() {

    private val store = LoginComponent()
    private val pkce = MutableStateFlow<PkceData?>(null)
    private val authEvents = MutableSharedFlow<UiAction>()

    init {
        generatePkce()
    }
    /**
     *  PKCE: code verifier, its SHA-256 challenge and a random state
     */
    fun generatePkce() {
        val secureRandom = SecureRandom()
        val digest = MessageDigest.getInstance("SHA-256")

        // Draws 33 to 96 random bytes, which encode to 44 to 128 unpadded Base64 characters; for
        // example, 33 bytes give 44 characters.
        val codeVerifierBytes = ByteArray(secureRandom.nextInt(64) + 33)
        secureRandom.nextBytes(codeVerifierBytes)
        val codeVerifier = Base64.encodeToString(
            codeVerifierBytes,
            Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP
        )
        // The verifier is pure ASCII, so ISO_8859_1 maps one byte per character; the 32-byte
        // SHA-256 digest encodes to 43 characters.
        val codeChallenge = Base64.encodeToString(
            digest.digest(codeVerifier.toByteArray(Charset.forName("ISO_8859_1"))),
            Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP
        )
        val state = UUID.randomUUID()
            .toString()
        // Replacing the value means the next VK login reads the new verifier and state.
        pkce.value = PkceData(codeVerifier, codeChallenge, state)
    }


    /**
     * Runs on the scope's own dispatcher, whereas the Yandex login runs on Dispatchers.IO.
     */
    fun authViaVk(code: String, deviceId: String): Job = scope.launch {
        val loading = LoadingDialogAction()
        authEvents.emit(loading)
        // Reads the PKCE value held at this point, which is set from construction onward.
        val signIn = pkce.collectFirst()
        val request = VkAuthRequest(code, signIn.codeVerifier, signIn.state, deviceId)
        store.loginViaVk(request, authEvents) {
            authEvents.emit(DialogAction(LoginDialogs.TITLE, LoginDialogs.MESSAGE, LoginDialogs.BUTTON))
            authEvents.emit(ResetAction)
        }
        // Triggered once loginViaVk returns, including after the email-error callback has run.
        loading.trigger()
    }

    fun authViaYandex(token: String): Job = scope.launch(Dispatchers.IO) {
        val loading = LoadingDialogAction()
        authEvents.emit(loading)
        val request = AuthRequest(accessToken = token, provider = "yandex")
        store.login(
            request,
            authEvents,
            onEmailError = {
                authEvents.emit(DialogAction(LoginDialogs.TITLE, LoginDialogs.MESSAGE, LoginDialogs.BUTTON))
                authEvents.emit(ResetAction)
            }
        )
        loading.trigger()
    }

    /**
     * These return the same instances on every call; actions() is the flow the screen subscribes
     * to on attach.
     */
    fun loginComponent() = store
    fun actions() = authEvents
    fun pkceState() = pkce
}
