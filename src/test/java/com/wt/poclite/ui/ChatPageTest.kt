package com.wt.poclite.ui

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.widget.ImageView
import androidx.core.content.ContextCompat
import com.wt.poclite.data.ContactList
import com.wt.poclite.service.ClientState
import com.wt.poclite.service.PTTService
import com.wt.poclite.service.Peer
import com.wt.poclite.service.endSession
import com.wt.poclite.service.pointAt
import fi.wt.media.DataPackage.StreamCommands
import java.io.ByteArrayOutputStream
import java.io.File
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.LooperMode
import org.robolectric.shadows.ShadowAudioRecord
import start.Device
import start.DeviceServices
import start.Mic
import start.WebViewEngine
import stub.server.PttServer

/** The chat's page on the device (WebViewEngine): what another user sends shows in it, as does the app's own answer, and an image opens by a tap. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [DeviceServices::class, WebViewEngine::class])
@LooperMode(LooperMode.Mode.PAUSED)
class ChatPageTest {
    private val server = PttServer(File("stubs/host/stub/server/server-data.json")).start()
    private val device = Device()
    private val app = device.app

    @After
    fun stop() = endSession(device, server)

    @Test
    fun aliceTextAndImageShowInBobsChatAndTheImageOpensByATap() {
        ShadowAudioRecord.setSourceProvider(Mic(null))
        pointAt(server, "bob")
        ContextCompat.startForegroundService(app, Intent(app, PTTService::class.java))
        device.until("login") { PTTService.clientState.value == ClientState.LOGGED_IN && ContactList.getGroup("team@example.com")?.isJoined == true }
        app.startActivity(ContactList.getGroup("team@example.com")!!.getGroupIntentOutsideActivity(app))
        device.until("the group's Chat") { device.find("Chat") != null }
        assertNull(device.tap("Chat"))
        device.until("the chat's page") { device.screenTextPeek().contains("[web #webview]") }

        // Alice uploads a red photo as the app's MediaUploader does, and sends a text and the image message to the team
        val jpeg = ByteArrayOutputStream().also { Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        val upload = Request.Builder().url("http://${server.serverAddress}/xdm/android/uploadimg.php")
            .header("X-WT-UID", "alice@example.com").header("X-WT-PW", "alice-pw").post(jpeg.toByteArray().toRequestBody("image/jpeg".toMediaType())).build()
        val result = OkHttpClient().newCall(upload).execute().use { JSONObject(it.body!!.string()).getJSONObject("result") }
        val alice = Peer(server, "alice@example.com", "alice-pw", listOf("team@example.com"))
        // Alice is in the team with Bob's app: she has his presence there
        alice.awaitJoined("bob@example.com", "team@example.com") { device.run(50) }
        alice.sendGroupMessage(arrayOf("team@example.com", "Hello Bob"))
        alice.flush()
        device.until("Alice's text in the chat") { device.screenTextPeek().contains("\"Hello Bob\"") }
        // Bob answers: his own text shows in his chat too, and reaches Alice
        assertNull(device.type("#etgroupchatmessage", "Hi Alice"))
        assertNull(device.tap("#sendButton"))
        device.until("Bob's own text in his chat") { device.screenTextPeek().substringAfter("[web").substringBefore("[edit").contains("\"Hi Alice\"") }
        assertEquals("Hi Alice", alice.strings(alice.await(StreamCommands.SC_MEDIA_GROUP_TEXT, 30) { device.run(50) })[2])
        alice.sendGroupMessage(arrayOf("team@example.com", "IMG_WITH_THUMB ${result.getString("fullsize")} ${result.getString("thumb")}"))
        alice.flush()

        // The page shows her image, its thumbnail fetched through the app's shouldInterceptRequest; a tap opens it
        val thumb = result.getString("thumb").substringAfterLast('/')
        device.until("Alice's image in the chat") { device.screenTextPeek().contains("\"[image $thumb]\"") }
        assertNull(device.tap("image"))
        device.until("the image's screen") { device.top is DownloadImageActivity && device.screenTextPeek().contains("(Image: picture") }
        // It opened the full-size image, shown as Glide decoded it
        assertEquals(result.getString("fullsize"), device.top!!.intent.getStringExtra("url"))
        val bitmap = ((device.find("Image") as ImageView).drawable as BitmapDrawable).bitmap
        val middle = bitmap.getPixel(bitmap.width / 2, bitmap.height / 2)
        assertTrue(Integer.toHexString(middle), Color.red(middle) > 200 && Color.green(middle) < 60 && Color.blue(middle) < 60)
    }
}
