package accountsettings

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import app.account.AccountSettingsRouter
import app.attach.AttachmentId
import app.di4.StubApi
import app.navigation.DeeplinkRegistry
import app.settings.otp.DisableOtpViewModel
import app.settings.otp.SetOtpViewModel
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import kotlinx.coroutines.cancel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.parameter.parametersOf
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import testing.LaunchedApp

/**
 * Account settings: the account deeplink opens the settings through the account module's
 * navigator, and two-factor sign-in, once on, is turned off there with the authenticator's code.
 */
@RunWith(RobolectricTestRunner::class)
class AccountSecurityTest {
    private val stub = StubApi()
    private var app: LaunchedApp? = null

    @After
    fun tearDown() {
        app?.close()
        stub.scope.cancel()
        stub.stop()
    }

    /** The authenticator's code, read away from the end of its 30-second window. */
    private fun currentOtp(accountId: Long): String {
        while (System.currentTimeMillis() % 30_000 > 25_000) Thread.sleep(100)
        return stub.server.currentOtp(accountId)!!
    }

    @Test
    fun twoFactorSignInIsTurnedOffWithTheAuthenticatorsCode() {
        val token = stub.newWorkspaceOwner("tess@example.test")
        val koin = stub.koin(token)
        val accountId = stub.server.withState { it.users.getValue(token.id).accountId }
        assertTrue(koin.get<DeeplinkRegistry>().findNavigator(AttachmentId(accountId)) is AccountSettingsRouter)

        val setUp = koin.get<SetOtpViewModel> { parametersOf(accountId, false) }
        setUp.advanceStep()
        stub.call { setUp.generateOtpSecret() }
        setUp.onCodeChanged(currentOtp(accountId))
        stub.call { setUp.enableOtp() }
        assertTrue(stub.server.withState { it.accounts.getValue(accountId).otpActive })

        // As DisableOtpScreen asks for it and feeds it the typed code.
        val disable = koin.get<DisableOtpViewModel> { parametersOf(accountId) }
        disable.setOtpInput(currentOtp(accountId))
        stub.call { disable.disableOtp().join() }
        assertFalse(stub.server.withState { it.accounts.getValue(accountId).otpActive })
    }

    /** The window's picture (Robolectric's PixelCopy) read as a QR code, or null while it holds none. */
    private fun LaunchedApp.qrCode(): String? {
        val bitmap = Bitmap.createBitmap(activity.window.decorView.width, activity.window.decorView.height, Bitmap.Config.ARGB_8888)
        PixelCopy.request(activity.window, bitmap, {}, Handler(Looper.getMainLooper()))
        shadowOf(Looper.getMainLooper()).idle()
        val (w, h) = bitmap.width to bitmap.height
        val pixels = IntArray(w * h).also { bitmap.getPixels(it, 0, w, 0, 0, w, h) }
        fun grey(x: Int, y: Int) = pixels[y.coerceIn(0, h - 1) * w + x.coerceIn(0, w - 1)].let { (it shr 16 and 0xFF) + (it shr 8 and 0xFF) + (it and 0xFF) } / 3
        // The round modules joined, as a camera's blur joins them: each pixel takes the darkest of its neighbours.
        val joined = IntArray(w * h) { i -> (-1..1).minOf { dy -> (-1..1).minOf { dx -> grey(i % w + dx, i / w + dy) } } * 0x010101 or (0xFF shl 24) }
        val image = BinaryBitmap(HybridBinarizer(RGBLuminanceSource(w, h, joined)))
        return runCatching { QRCodeReader().decode(image).text }.getOrNull()
    }

    /** Account settings → the two-factor switch → Continue: the set-up shows a QR code of the secret's URL. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun theTwoFactorSwitchOpensTheSetUpWhoseQrCodeHoldsTheSecretsUrl() {
        val token = stub.newWorkspaceOwner("tess@example.test")
        stub.put(token, "profile", """{"user":{"name":"Tess"}}""")
        val accountId = stub.server.withState { it.users.getValue(token.id).accountId }
        val app = LaunchedApp(stub, token).also { this.app = it }
        app.main.navigate(AttachmentId(accountId))
        app.tick()  // the two-factor switch
        app.tap("Continue")
        app.waitFor("the secret's step") { "Add the account to the app" in app.texts() && stub.server.withState { it.accounts.getValue(accountId).otpSecret } != null }
        val secret = stub.server.withState { it.accounts.getValue(accountId).otpSecret }
        app.waitFor("a QR code on the screen") { app.qrCode() != null }
        assertEquals("otpauth://totp/tess@example.test?secret=$secret&issuer=stubserver", app.qrCode())
    }
}
