package app.images

import android.graphics.Bitmap
import android.graphics.Color
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.unit.dp
import app.di4.StubApi
import app.di5.UserRepository
import app.image.ImageLoader
import coil3.memory.MemoryCache
import coil3.BitmapImage
import com.belbero.model.bootstrap.IdToken
import com.belbero.model.user.User
import datapoint.Result
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.time.Duration
import javax.imageio.ImageIO
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * A colleague's avatar: the picture they uploaded to the stub server is loaded by the app's avatar
 * composable through the app's image loader, from the user the app fetched; a vector (SVG) one too.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AvatarTest {

    private val api = StubApi()
    private var launched: ActivityController<ComponentActivity>? = null

    @After
    fun stop() {
        launched?.pause()?.stop()?.destroy()
        api.stop()
    }

    /** [colleague] sets [bytes] as their picture from their own device. */
    private fun uploadAvatar(colleague: IdToken, name: String, type: String, bytes: ByteArray) {
        val upload = Request.Builder().url("${api.server.baseUrl}/api/v3/profile/avatar")
            .header("Authorization", "Bearer ${colleague.jwt}").header("user-id", colleague.id.toString())
            .post(MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("image", name, bytes.toRequestBody(type.toMediaType())).build())
            .build()
        OkHttpClient().newCall(upload).execute().use { check(it.isSuccessful) { it.toString() } }
    }

    /** [owner]'s app shows [colleague]'s avatar in the avatar composable; the bitmap the app's loader cached for it. */
    private fun shownAvatar(owner: IdToken, colleague: IdToken): Bitmap {
        val koin = api.koin(owner)
        val user = (api.call { koin.get<UserRepository>().fetchUserByIdOrLoad(colleague.id) } as Result.Success<User>).data
        val image = user.avatarImage()

        val controller = Robolectric.buildActivity(ComponentActivity::class.java).also { launched = it }
        val activity = controller.setup().get()
        activity.setContentView(ComposeView(activity).apply { setContent { Avatar(image, 48.dp) } })
        val end = System.currentTimeMillis() + 60_000
        while (!ImageLoader.isCached(image) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(20)
        }
        val cached = ImageLoader.loader.memoryCache!![MemoryCache.Key(image.key!!)]?.image as? BitmapImage
            // Not loaded: what the app's loader makes of the same request says why.
            ?: error("${image.uri} not loaded: " + api.call { ImageLoader.loader.execute(ImageLoader.createRequest(image)) }
                .let { (it as? coil3.request.ErrorResult)?.throwable?.stackTraceToString() ?: it.toString() })
        return cached.bitmap
    }

    @Test
    fun colleaguesUploadedAvatarIsLoadedFromTheServer() {
        val owner = api.newWorkspaceOwner("vera@example.test")
        val colleague = api.newColleague(owner, "walt@example.test")
        // The colleague sets a 40 x 40 picture from their own device.
        val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(40, 40, BufferedImage.TYPE_INT_RGB), "png", it) }.toByteArray()
        uploadAvatar(colleague, "me.png", "image/png", png)

        val bitmap = shownAvatar(owner, colleague)
        assertEquals(40 to 40, bitmap.width to bitmap.height)
    }

    @Test
    fun anSvgAvatarIsDecodedByTheAppsSvgDecoder() {
        val owner = api.newWorkspaceOwner("vera@example.test")
        val colleague = api.newColleague(owner, "walt@example.test")
        // A vector picture (app.image.svg.SvgDecoder, which the app's loader finds as a decoder service).
        val svg = """<svg xmlns="http://www.w3.org/2000/svg" viewBox="0 0 64 32"><rect width="64" height="32" fill="#ff0000"/></svg>"""
        uploadAvatar(colleague, "me.svg", "image/svg+xml", svg.toByteArray())

        val bitmap = shownAvatar(owner, colleague)
        // Drawn at the avatar's size with the picture's 2:1 sides, in the picture's red.
        assertEquals(bitmap.width, 2 * bitmap.height)
        assertEquals(Color.RED, bitmap.getPixel(bitmap.width / 2, bitmap.height / 2))
    }
}
