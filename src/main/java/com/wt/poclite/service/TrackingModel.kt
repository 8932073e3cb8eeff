/*
 * Keeps a WebSocket subscription to domain-wide user locations open while tracking is started and
 * the client is logged in, and writes each received location into the contact list. The shared
 * fields `reconnect` and `ws` gate every connect: `start()` sets `reconnect`, `stop()` clears it,
 * and login-state changes only open or close the socket within that window. `onOpen` sends the
 * subscribe request, and `onMessage` applies the location pushes and notifies the service's
 * location listeners. `onClosed` and `onFailure` schedule a reconnect after 5 s, but only for the
 * socket that is still current.
 */
package com.wt.poclite.service

import com.wt.poclite.data.ContactList
import com.wt.poclite.data.PTTUser
import com.wt.poclite.ui.FlavorConfigBase
import fi.wt.android.MyPhoneStateListener
import fi.wt.json.RPC
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import roboguice.util.Ln

class TrackingModel(private val service: PTTService) : WebSocketListener() {
    private var ws: WebSocket? = null
    /**
     * True between `start()` and `stop()`; while false, `continueConnecting` and `retryLater` do
     * nothing, so logging in alone never opens the socket.
     */
    private var reconnect = false
    /**
     * Pre-incremented per subscribe request, so the first request carries 1; replies that echo a
     * seq are only logged.
     */
    private var seq: Int = 0
    /**
     * Pending delayed stop; replaced or cancelled so that only the most recent `stopDelayed` or
     * `start` decides.
     */
    private var stopJob: Job? = null
    init {
        Ln.d("TrackingModel constructor")
        if (!FlavorConfigBase.hasFeature(FlavorConfigBase.Features.FETCH_ALL_DOMAIN_USERS)) {
            Ln.i("TrackingModel not enabled, no access to all users")
        } else {
            // Logout closes the socket but leaves `reconnect` set, so the next LOGGED_IN resumes
            // tracking without another `start()`.
            PTTService.clientState.launchOnEach(service) { state ->
                when (state) {
                    ClientState.LOGGED_IN -> continueConnecting()
                    ClientState.LOGGED_OUT -> pauseConnecting()
                    ClientState.LOGIN_PROGRESS -> {}
                    ClientState.PASSWORD_RESET -> {}
                    ClientState.LOGOUT_PROGRESS -> {}
                }
            }
        }
    }
    fun start() {
        // A `start()` within the delay window of `stopDelayed` cancels the pending stop and keeps
        // the existing socket.
        stopJob?.cancel()
        Ln.i("TrackingModel start")
        reconnect = true
        continueConnecting()
    }
    fun stopDelayed(delayMillis: Long = 10_000) {
        stopJob?.cancel()
        stopJob = CoroutineScope(Dispatchers.Main).launch {
            delay(delayMillis)
            Ln.d("delay finished, stopping websocket")
            if (isActive) {
                stop()
            }
        }
    }
    internal fun stop() {
        reconnect = false
        pauseConnecting()
    }
    private fun pauseConnecting() {
        // Clearing `ws` before the close callback arrives makes `retryLater` see a different
        // socket, so a deliberate close is not retried.
        ws?.close(1000, "finished")
        ws = null
    }

    override fun onOpen(webSocket: WebSocket, response: Response) {
        Ln.d("onOpen")
        webSocket.send(RPC.mapAdapter.toJson(mapOf(
            "request" to "SubscribeDomainLocations",
            "user" to PTTPrefs.myUserID,
            "password" to PTTPrefs.password,
            "iccid" to MyPhoneStateListener.iccid.value.orEmpty(),
            "installid" to PTTPrefs.installationID,
            "seq" to ++seq
        ))!!)
    }

    override fun onMessage(webSocket: WebSocket, text: String) {
        Ln.d("onMessage ${text.length}: $text")
        val body = try {
            RPC.mapAdapter.fromJson(text) ?: throw IllegalArgumentException("Bad json")
        } catch (ex: Exception) {
            Ln.i(ex, "Parsing error!: $text")
            return
        }
        // Messages carrying seq are replies to the subscribe request; location pushes arrive
        // without it.
        if (body["seq"] != null) {
            Ln.d("Received response to seq ${body["seq"]}")
            return
        }
        if (body["locations"] == null) {
            Ln.e("No locations in body $body")
            return
        }
        // The text is parsed a second time, now into the typed entry, once the map check has found
        // `locations`.
        val entry = try {
            RPC.moshi.adapter(TrackingLocationsEntry::class.java).fromJson(text) ?: throw IOException("Bad body $body")
        } catch (ex: Exception) {
            Ln.i(ex, "Locations parsing error!: $text")
            return
        }
        Ln.i("Received ${entry.locations.size} locations")
        val changedUsers = ArrayList<PTTUser>()
        entry.locations.forEach { loc ->
            val u = ContactList.getOrCreateUser(service, loc.username)
            if (loc.nick.isNotEmpty()) u.setDisplayName(loc.nick)
            // A user with no stored location compares against 0 and always accepts; with 1000
            // stored, 999 is skipped and 1000 is taken.
            if (loc.timestampMillis() < (u.lastLocation?.time ?: 0L)) {
                Ln.d("Ignoring new location that's older for ${loc.username}, previous at ${u.lastLocation?.latitude},${u.lastLocation?.longitude}, new at ${loc.latitude},${loc.longitude}")
                return@forEach
            }
            u.lastLocation = loc.toLocation()
            changedUsers.add(u)
        }
        // Listeners are called even when every location was skipped and the list is empty.
        service.locationListeners.forEach {
            it.updateUsersLocation(changedUsers)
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

    /** A closed or failed current socket is replaced after 5 s, unless stopped. */
    private fun retryLater(webSocket: WebSocket) {
        if (!reconnect || webSocket !== ws) return
        // ws is cleared so the retry in 5 s is not rejected as "already connected".
        ws = null
        // `continueConnecting` rechecks `reconnect` when this runs, so a `stop()` within the 5 s
        // prevents the reconnect.
        service.handler.postDelayed({continueConnecting()}, 5000)
    }

    private fun continueConnecting() {
        if (!reconnect) {
            Ln.d("no longer connecting")
            return
        }
        if (ws != null) {
            Ln.d("already connected")
            return
        }
        val info = PTTPrefs.AppSettings
        val url = info.wsTrackUrl
        // An empty URL returns without clearing `reconnect`, so a later LOGGED_IN state can still
        // connect.
        if (url.isEmpty()) {
            Ln.e("Login not done?")
            return
        }
        if (info.serverVersion < 6) {
            Ln.e("Server version too low for tracking")
            // `stop()` clears `reconnect`, so no further attempts are made until `start()` is
            // called again.
            stop()
            return
        }
        val request = Request.Builder().url(url).build()
        Ln.d("start connect to ${request.url}")
        // `ws` holds the pending socket before `onOpen`, so repeated calls report "already
        // connected" instead of opening a second one.
        ws = PTTBL.okHttpClient(request).newWebSocket(request, this)
    }

    companion object {
    }
}
