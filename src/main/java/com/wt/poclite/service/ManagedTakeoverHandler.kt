/*
 * Keeps a websocket subscription to a managed takeover server alive while monitoring is on, and
 * separately reports the device's power state over HTTP. startManagedTakeoverMonitor sets
 * reconnect and opens the socket with this object as listener. onOpen sends a SubscribeUser
 * registration, and onMessage turns incoming requests into toast popups or a takeover. onClosed
 * and onFailure reconnect after 5 s through retryLater, and stopManagedTakeoverMonitor clears the
 * flag and the socket so no retry follows. powerTrigger posts the power state on an IO coroutine
 * and cancels any earlier post still pending.
 */
package com.wt.poclite.service

import com.wt.poclite.data.ContactList
import com.wt.poclite.ui.R

import fi.wt.android.MyPhoneStateListener
import fi.wt.json.RPC

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

import okio.ByteString

import roboguice.util.Ln

import java.io.IOException

object ManagedTakeoverHandler : WebSocketListener() {
    /**
     * Dispatchers.IO lets the blocking execute() in powerTrigger run off the caller's thread.
     */
    private val scope = CoroutineScope(Dispatchers.IO)
    /**
     * Current socket. Null means none is open or pending. startConnect uses it to avoid a second
     * connect, and retryLater uses it to ignore callbacks from stale sockets.
     */
    private var ws : WebSocket? = null
    /**
     * Most recent powerTrigger post, cancelled before the next one starts.
     */
    private var job : Job? = null
    /**
     * True between start and stop. It gates startConnect, retries, and the on-disconnect takeover
     * in powerTrigger.
     */
    private var reconnect = false

    fun startManagedTakeoverMonitor() {
        reconnect = true
        startConnect()
    }

    private fun startConnect() {
        if (!reconnect) {
            Ln.d("no longer connecting")
            return
        }

        if (ws != null) {
            Ln.d("already connected?")
            return
        }

        val socketUrl = PTTPrefs.managedTakeoverWebsocketUrl

        // An empty URL opens no socket, so no callback will ever schedule a retry. Monitoring
        // stays flagged on but idle until startConnect runs again.
        if (socketUrl.isEmpty()) {
            Ln.e("Login not done?")
            return
        }

        val request = Request.Builder()
            .url(socketUrl)
            .build()
        Ln.d("start connect to ${request.url}")
        // newWebSocket returns at once, and every later outcome arrives through this object's
        // listener callbacks.
        ws = PTTBL.okHttpClient(request).newWebSocket(request, this)
    }

    fun stopManagedTakeoverMonitor() {
        reconnect = false
        // 1000 is the normal-closure code. Clearing ws first means the later onClosed callback
        // sees a stale socket and schedules no retry.
        ws?.close(1000, "finished")
        ws = null
    }

    override fun onOpen(webSocket: WebSocket, response: Response) {
        Ln.d("onOpen")
        // The registration carries credentials and device identity. A missing iccid is sent as an
        // empty string.
        val reg = RPC.mapAdapter.toJson(mapOf(
            "request" to "SubscribeUser",
            "user" to PTTPrefs.myUserID,
            "password" to PTTPrefs.password,
            "iccid" to MyPhoneStateListener.iccid.value.orEmpty(),
            "installid" to PTTPrefs.installationID
        ))
        webSocket.send(reg)
    }

    override fun onMessage(webSocket: WebSocket, text: String) {
        Ln.d("onMessage $text")

        val data : Map<String, Any?>
        try {
            data = RPC.mapAdapter.fromJson(text) ?: throw IllegalArgumentException("Bad json")
        } catch (e: Exception) {
            Ln.i(e, "Parsing error!: $text")
            return
        }

        // Any message that has a "code" key is dropped before the request check.
        if (data.containsKey("code")) {
            return
        }

        if (!data.containsKey("request")) {
            Ln.d("Unknown message")
            return
        }

        // A missing or non-string request ends handling, and request names not listed here do
        // nothing.
        when (data["request"] as? String ?: return) {
            "SPEECH_START" -> {
                // Both popup cases are gated by this same preference, so turning it off suppresses
                // speaker and group toasts alike.
                if (!PTTPrefs.getBoolean(PTTPrefs.PREF_showTalkerInBackground)) {
                    Ln.d("Managed takeover popups turned off")
                    return
                }

                // Without a string speaker nothing is shown. The toast is posted through
                // runOnUiThread because it is UI work.
                val user = ContactList.getOrCreateUser(PTTService.service, data["speaker"] as? String ?: return)
                PTTService.service.runOnUiThread {
                    SystemNotifications.showBigToast(PTTService.service,
                        user.displayName)
                }
            }
            "JOIN_GROUP" -> {
                if (!PTTPrefs.getBoolean(PTTPrefs.PREF_showTalkerInBackground)) {
                    Ln.d("Managed takeover popups turned off")
                    return
                }

                val group = ContactList.getOrCreateGroup(PTTService.service, data["session"] as? String ?: return)
                PTTService.service.runOnUiThread {
                    SystemNotifications.showBigToast(PTTService.service,
                        PTTService.service.getString(R.string.GroupColonName, group.displayName))
                }
            }
            "ACTION_POWER" -> {
                // A missing or non-Boolean value is ignored, and false is only logged. Only true
                // triggers the takeover.
                val connected = data["connected"] as? Boolean ?: return

                Ln.d("Other user connected?: $connected")
                if (connected) {
                    Ln.i("Logged in device connected to power, let's take over")
                    PTTService.service.doManagedTakeover()
                }
            }
        }
    }

    override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
        Ln.d("onMessageBytes $bytes")
    }

    override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
        Ln.d("onClosed")
        retryLater(webSocket)
    }

    override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
        Ln.e(t, "onFailure $response")
        retryLater(webSocket)
    }

    /** A closed or failed current socket is replaced after 5 s, while monitoring is on. */
    private fun retryLater(webSocket: WebSocket) {
        if (!reconnect || webSocket !== ws) {
            return
        }

        // Clearing ws lets the delayed startConnect pass its already-connected guard.
        ws = null
        // When the delay fires, startConnect checks reconnect again, so a stop during the 5 s wait
        // cancels the retry.
        PTTService.service.handler.postDelayed({ startConnect() }, 5000)
    }

    fun powerTrigger(connected: Boolean) {
        // With this preference off, power changes trigger neither a takeover nor the HTTP report.
        if (!PTTPrefs.PREF_sessionTakeOverPowerTrigger.value) {
            return
        }

        // Losing power while monitoring is on starts a takeover immediately, before the report is
        // sent.
        if (!connected && reconnect) {
            Ln.i("Disconnecting while in managed takeover mode, let's try login")
            PTTService.service.doManagedTakeover()
        }

        // The blocking execute() ignores cancellation, so the cancelled coroutine notices it only
        // through the isActive check after the response returns.
        job?.cancel()

        job = scope.launch {
            // installid gets an "i" prefix here, unlike in the websocket registration.
            val msg = RPC.moshi.adapter(Map::class.java).toJson(
                mapOf(
                    "iccid" to MyPhoneStateListener.iccid.value,
                    "uid" to PTTPrefs.myUserID,
                    "password" to PTTPrefs.password,
                    "installid" to "i${PTTPrefs.installationID}",
                    "request" to "PowerTrigger",
                    "connected" to connected
                )
            )

            val reqbody= msg.toRequestBody(PTTBL.JSON)

            val reg = Request.Builder()
                .url(PTTPrefs.AppSettings.transformUrl("https://${PTTPrefs.AppSettings.lAudioServer}/xdm/android/PowerTrigger.php"))
                .post(reqbody)
                .build()
            try {
                PTTBL.okHttpClientCall(reg).execute().use { response ->
                    if (!isActive) {
                        return@launch
                    }

                    // A non-2xx status becomes an IOException, which is caught below and only
                    // logged.
                    if (!response.isSuccessful) throw IOException("Unexpected code $response")
                    val replyText = response.body?.string()
                    Ln.d("PDTDEBUG received $replyText")
                }
            } catch (e: IOException) {
                Ln.e(e, "PDTDEBUG PowerTrigger failed")
            }
        }
    }
}
