package com.wt.poclite.service

import fi.wt.io.JavaCompat
import fi.wt.json.RPC
import fi.wt.media.DataPackage
import fi.wt.media.DataPackage.StreamCommands
import fi.wt.media.IncomingTLV
import fi.wt.media.OutgoingTCPTLV
import fi.wt.media.OutgoingTLV
import fi.wt.media.TCPDataPackage
import fi.wt.media.TLVItem
import java.net.Socket
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import stub.server.PttServer

/**
 * Another user of the same server, beside the app under test: logs in over JSON-RPC as the client
 * does, joins groups, and speaks the TCP connection with the program's own DataPackage code.
 */
class Peer(server: PttServer, val uid: String, password: String, groups: List<String>) : DataPackage() {
    private val cookies = ArrayList<Cookie>()
    private val http = OkHttpClient.Builder().cookieJar(object : CookieJar {
        override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) { this@Peer.cookies += cookies }
        override fun loadForRequest(url: HttpUrl) = cookies
    }).build()
    private val socket: Socket
    private val incoming = TCPDataPackage()
    private val items = LinkedBlockingQueue<TLVItem>()
    private val rpcUrl: String

    init {
        val permission = rpc("http://${server.serverAddress}/xdm/android/LoginPermissionRequesthandler.php",
            "Registration.LoginPermissionRequest", mapOf("uid" to uid))
        rpcUrl = permission["server"] as String
        val login = rpc(rpcUrl, "Registration.LoginRequest",
            mapOf("uid" to uid, "password" to password, "hash" to JavaCompat.sha256(password + permission["hash"])))
        val token = (login["udpdata"] as Map<*, *>)["login_token"] as String
        socket = Socket("127.0.0.1", server.tcpPort)
        outgoingTLV.putStringArray(StreamCommands.SC_UID_LOGIN_TOKEN, arrayOf(uid, token))
        flush()
        for (group in groups) join(group)
        thread(isDaemon = true) {
            val buf = ByteArray(1540)
            while (true) {
                val n = try { socket.getInputStream().read(buf) } catch (e: Exception) { -1 }
                if (n < 0) break
                incoming.acceptData(buf, n)
                while (true) items.addAll(getIncomingTLV() ?: break)
            }
        }
    }

    fun join(group: String) {
        rpc(rpcUrl, "Channels.JoinChannelRequest", mapOf("channel" to group))
    }

    private fun rpc(url: String, method: String, params: Map<String, Any?>): Map<*, *> {
        val body = RPC.buildRequest(method, params, 1).toRequestBody("application/json".toMediaType())
        http.newCall(Request.Builder().url(url).post(body).build()).execute().use { response ->
            val reply = RPC.moshi.adapter(Map::class.java).fromJson(response.body!!.string())!!
            check(reply["error"] == null) { "$method: ${reply["error"]}" }
            return reply["result"] as Map<*, *>
        }
    }

    /** The next item of that command the server sent, skipping others; [between] runs (the device) while none comes. */
    fun await(command: Byte, seconds: Long = 20, between: () -> Unit = {}): TLVItem {
        val end = System.nanoTime() + TimeUnit.SECONDS.toNanos(seconds)
        while (true) {
            if (System.nanoTime() > end) throw AssertionError("$uid got no ${StreamCommands.itemToStringMap[command]}")
            val item = items.poll(50, TimeUnit.MILLISECONDS)
            if (item == null) between() else if (item.command == command) return item
        }
    }

    /** Until [uid]'s app is connected in [group]: its presence there, not the server's listing of an absent member. */
    fun awaitJoined(uid: String, group: String, between: () -> Unit) {
        while (strings(await(StreamCommands.SC_NEW_PRESENCE, 30, between)).let { it.take(2) != listOf(uid, group) || it[2] == "UNAVAILABLE" }) continue
    }

    fun strings(item: TLVItem): List<String> = IncomingTLV.getStringArray(item.data).toList()

    override fun newTLV(): OutgoingTLV = OutgoingTCPTLV()

    override fun flush() {
        outgoingTLV.serialize()?.let { socket.getOutputStream().write(it) }
        outgoingTLV = newTLV()
    }

    override fun getIncomingTLV(): IncomingTLV? = incoming.getIncomingTLV()

    override fun close() = socket.close()
}
