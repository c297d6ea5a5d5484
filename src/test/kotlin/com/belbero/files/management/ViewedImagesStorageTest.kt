/*
 * Runs the whole app against StubApi. Two users share a workspace and a chat, and a 40×30 PNG goes
 * through the server's upload form and is posted as an image message. The owner's LaunchedApp
 * opens the chat and waits until the image is decoded. It then goes back to the tabs, taps Others
 * and Storage, and builds the storage activity by hand from the intent that tap recorded. The
 * StubApi, the app and the storage controller are fields so the After method can tear all three
 * down even when the test fails midway.
 */
package com.belbero.files.management

import android.graphics.drawable.BitmapDrawable
import android.widget.ImageView
import androidx.activity.ComponentActivity
import app.R
import app.chat.interaction.R as ChatR
import app.di4.StubApi
import app.model.ItemCategory
import co.quateto.messenger.ChatScreen
import com.google.android.material.bottomnavigation.BottomNavigationView
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO
import kotlinx.coroutines.cancel
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import testing.LaunchedApp

/**
 * From the launcher: an image a colleague posted, viewed in the chat, is kept by the app's image
 * loader, so Others → Storage counts it among the images, and its clear removes it.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ViewedImagesStorageTest {
    private val api = StubApi()
    private var app: LaunchedApp? = null
    /**
     * Set only once the storage activity is built; null if the test stops before that point.
     */
    private var storage: ActivityController<FilesManagementActivity>? = null

    @After
    fun stop() {
        // The storage activity is torn down first, then the app, then the stub's coroutine scope
        // and server; the safe calls skip whatever was never created.
        storage?.pause()?.stop()?.destroy()
        app?.close(); api.scope.cancel(); api.stop()
    }

    @Test
    fun aViewedImageCountsInStorageAndItsClearRemovesIt() {
        // Each user gets a profile name through the stub before the app runs.
        val olga = api.newWorkspaceOwner("olga@example.test").also { api.put(it, "profile", """{"user":{"name":"Olga"}}""") }
        val carl = api.newColleague(olga, "carl@example.test").also { api.put(it, "profile", """{"user":{"name":"Carl"}}""") }
        val chat = api.newChat(olga, "Photos", listOf(carl.id))
        // Carl uploads a picture from his device (the storage's presigned form), then posts it in the chat.
        val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", it) }.toByteArray()
        // Reads the upload form as a flat map of strings; jsonPrimitive throws if any field is a
        // nested object or array.
        val form = Json.parseToJsonElement(api.post(carl, "uploads", "{}")).jsonObject.mapValues { it.value.jsonPrimitive.content }
        // A multipart POST to the form's direct_url that carries its key and policy fields plus
        // the PNG as the file part.
        val upload = Request.Builder().url(form.getValue("direct_url")).post(MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("key", form.getValue("key")).addFormDataPart("policy", form.getValue("policy"))
            .addFormDataPart("file", "view.png", png.toRequestBody("image/png".toMediaType())).build()).build()
        // check throws with the response description when the upload fails, so the test stops here
        // rather than posting a message for a missing file.
        OkHttpClient().newCall(upload).execute().use { check(it.isSuccessful) { it.toString() } }
        // The form's key holds a ${filename} placeholder; replacing it with "view.png" gives the
        // stored key the message must point at.
        val key = form.getValue("key").replace("\${filename}", "view.png")
        // The size, width and height match the PNG built above: its byte count and 40×30.
        api.post(carl, "messages?chat_id=${chat.id}", """{"message":{"text":"the view","markup":[],"files":[{"name":"view.png","key":"$key","size":${png.size},"file_type":"image","width":40,"height":30,"thumb_key":null,"elsatro":null}]}}""")

        // Olga opens the chat from the list and sees the picture.
        val app = LaunchedApp(api, olga).also { this.app = it }
        app.tap("Photos")
        app.waitFor("the chat") { app.top is ChatScreen }
        // Waiting for a BitmapDrawable makes sure the image was really loaded before storage is
        // inspected.
        app.waitFor("the picture shown") { app.view<ImageView>(ChatR.id.imageView).drawable is BitmapDrawable }

        // Back to the tabs, Others → Storage.
        (app.activity as ComponentActivity).onBackPressedDispatcher.onBackPressed()
        // A lambda, so the navigation view is looked up again on each call instead of being held.
        val tabs = { app.main.view!!.findViewById<BottomNavigationView>(R.id.navigation)!! }
        // Both conditions matter: the chat must have left the top, and the Others item must exist
        // before it can be tapped.
        app.waitFor("the Others tab") { app.top !is ChatScreen && tabs().menu.findItem(ItemCategory.OTHERS.id) != null }
        app.tap(tabs().findViewById<android.view.View>(ItemCategory.OTHERS.id)!!)
        app.tap("Storage")
        // Robolectric only records the started intent; the storage activity is built from it
        // explicitly on the next line.
        val started = shadowOf(app.activity).nextStartedActivity
        storage = Robolectric.buildActivity(FilesManagementActivity::class.java, started).setup()
        app.waitFor("the picture counted") { "Images" in app.texts() }
        app.tap("Clear downloaded files")
        // Both conditions must hold: the empty-state text appears and the Images row is gone.
        app.waitFor("none left") { "No downloaded files" in app.texts() && "Images" !in app.texts() }
    }
}
