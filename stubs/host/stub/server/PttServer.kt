/*
 * Stands in for the PTT server (the product's login, XCAP group-list, web upload, patrol and TCP
 * media server), which can't be had here. Written from what the client's code sends and reads:
 * PTTBL, PTTPrefs, fi.wt.json.RPC, GroupList, MediaUploader, NfcPoster, ReconnectingSocket,
 * DataPackage, TCPDataPackage, TLVHandler, OutgoingTLV / IncomingTLV. Every answer is computed from
 * the request and from the data file given at start (format: server-data.json beside this file).
 *
 * The app is pointed at it by its own settings (PTTPrefs), nothing else:
 *   serverAddress = "127.0.0.1:<httpPort>"  PREF_serverAddress (PTTBL.resolveServerAddr keeps an
 *                                           address with a port as it is)
 *   useTLS = FORCE_OFF                      PREF_useTLS (PTTBL.getLoginPermissionUri: http://)
 *   userID, authDomain, password            PREF_user, PREF_authDomain, PREF_password (uid user@domain)
 * The rest (RPC URL, TCP host and port, XCAP root, web root, patrol server) comes from this
 * server's Registration.LoginPermissionRequest answer, built from the Host the request came to.
 * With an "update" in the data file, the answer to a client whose capabilities' client:versionCode
 * is below its versionCode carries an updateurl, where its apk file is served (AppUpdater).
 *
 * Audio stays on TCP: the answer's server_version is 3 (unless the data file's settings say
 * otherwise), and PTTPrefs.hasUDPAudio() is false below 4 (UDPMedia's fixed ports are not served).
 * Version >= 1 makes the client send sha256(password + hash) as "hash" (PTTBL.calculatePasswordHash;
 * checked here as hex, either case), and >= 2 the speech start as [target, priority]
 * (DataPackage.startGroupSpeech). Sessions are a cookie (the client's OkHttp cookie jar sends it
 * back to the RPC URL), so LogoutRequest, IsSessionValidRequest and the channel requests name no user.
 * A login from another installation (capabilities' client:installId) while the account is connected
 * is refused with MANAGED_TAKEOVER_ERROR unless it carries forceTakeover.
 *
 * On the audio host's default port 80, when free (AudioHostWeb): ws /managedtakeoverws/start
 * (SubscribeUser: then SPEECH_START, JOIN_GROUP, ACTION_POWER of the account's session), ws
 * /trackws/start (SubscribeDomainLocations: then {"locations": [TrackingEntry]} as the domain's users
 * send them; the client opens it from server_version 6), POST /xdm/android/PowerTrigger.php.
 *
 * TCP items (numbers of DataPackage.StreamCommands), client -> server:
 *   0 uid, or 46 [uid, login_token] (LoginRequest's udpdata): login; refused with 18 (relogin),
 *     the socket left open
 *   34 protocol version, 6 location (53 bytes), 51 map only (then gets the domain's locations)
 *   5 presence ["", "", text, value, public key]; 33 subscribe presence [uid... or "*" = domain]
 *   43 floor request [group, seq] -> 43 [group, seq] when the floor is free, else 13
 *   11 speech start [group, priority]; 32 one-to-one speech start [uid], 48 the same encrypted
 *      ("broadcast@<domain>": a dispatcher's broadcast to the domain); 12 speech end
 *   16 / 41 / 49 / 50 audio frames, relayed while the sender holds a floor
 *   31 group text [group, text(, timestamp)]; 36 one-to-one text [uid, seq, text(, timestamp)]
 *      (seq < 0 is a system message; "DOMAIN_SOS@server" reaches the sender's whole domain)
 *   35 call alert [uid, message]; 38 call alert response [uid, ...]; 14 ping (long); 4 close
 * server -> client:
 *   5 presence [uid, group ("" = main presence), text, value, nickname, phone(, public key)],
 *     for a group's joined members after a join, login or change; after a join the joiner also gets
 *     each other member as "UNAVAILABLE" / 3 in the group and then its main presence ("OFFLINE" / 2
 *     when not connected); a member who goes: its main presence "OFFLINE" / 2; who leaves: the group's
 *   11 speech start [source name, talker, source id, priority]: the source name is the group, or the
 *     talker for one-to-one (then the talker field is "e2eeuser" when encrypted); the id is > 0 and
 *     fixed per source name, -1 with priority 255 for a broadcast; priority 100 = broadcast group
 *   12 speech end [source name, talker, source id]; audio items carry the source id (int) first
 *   13 speech error (byte, as BasePTTActivity.speechErrorByteToString maps it): 0 floor taken,
 *     2 not allowed, 3 talk time (the group's poc_T2) exceeded, 5 user not available, 8 message
 *     failed, 9 message forbidden, 10 target not found, 12 listen only
 *   31 [group, sender, text, timestamp]; 36 [sender, seq, text, timestamp]; 37 [seq, 0] to the
 *   sender once delivered; 35 [sender, message]; 38 [responder, ...];
 *   6 location (its first 21 bytes as sent, then "uid:group"); 20 pong (the ping's long)
 */
package stub.server

import com.squareup.moshi.Moshi
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.image.BufferedImage
import java.io.BufferedInputStream
import java.io.DataInputStream
import java.io.File
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URI
import java.nio.ByteBuffer
import java.nio.file.Files
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import javax.imageio.ImageIO
import kotlin.concurrent.thread

@Suppress("UNCHECKED_CAST")
class PttServer(dataFile: File, private val wantHttpPort: Int = 0, private val wantTcpPort: Int = 0) {
    private class Refused(message: String) : Exception(message)

    private class User(m: Map<String, Any?>) {
        val uid = m["uid"] as String
        val domain = uid.substringAfter('@')
        var password = m["password"] as String
        val nickname = m["nickname"] as? String ?: ""
        val phone = m["phone"] as? String ?: ""
        val expired = m["expired"] == true
        val disabled = m["disabled"] == true
        var mustReset = m["password_reset"] == true
        val contacts = m["contacts"] as? List<String> ?: emptyList()
        val settings = m["settings"] as? Map<String, Any?> ?: emptyMap()
    }

    private class Session(val id: String, val uid: String, val token: String, val installId: String?) {
        val joined = LinkedHashSet<String>()
    }

    private class Floor(val key: String, val source: String, val talker: String, val id: Int, val priority: Int,
                        val listeners: List<Conn>, val maxMillis: Long) {
        val start = System.currentTimeMillis()
    }

    private val json = Moshi.Builder().build().adapter(Any::class.java)
    private val data = json.fromJson(dataFile.readText()) as Map<String, Any?>
    private val settings = data["settings"] as? Map<String, Any?> ?: emptyMap()
    private val users = (data["users"] as List<Map<String, Any?>>).map { User(it) }.associateBy { it.uid }
    private val groups = (data["groups"] as List<Map<String, Any?>>).associateBy { it["uri"] as String }
    val patrol = Patrol(data["patrol"] as? Map<String, Any?>)
    // A client update: {"versionCode": N, "apk": file beside the data file}, offered to clients below N
    private val update = data["update"] as? Map<String, Any?>
    private val updateApk = update?.let { File(dataFile.absoluteFile.parentFile, it["apk"] as String) }
    private val uploads = Files.createTempDirectory("ptt-uploads").toFile()
    private val uploadSeq = AtomicInteger()
    private val random = SecureRandom()

    // All state below is guarded by lock.
    private val lock = Any()
    private val nonces = HashMap<String, Pair<String, Int>>() // uid -> hash and server version answered
    private val resetAllowed = HashSet<String>()              // uids answered PASSWORD_RESET after a good hash
    private val sessions = HashMap<String, Session>()          // cookie -> session, one per user
    private val open = HashSet<Conn>()                         // every TCP connection
    private val conns = HashMap<String, Conn>()                // uid -> its logged-in TCP connection
    private val floors = HashMap<String, Floor>()              // group, or "talker>target" -> floor
    private val sourceIds = HashMap<String, Int>()
    private val watching = HashMap<AudioHostWeb.WebSocket, Pair<String, String>>() // takeover socket -> uid, install id
    private val tracking = HashMap<AudioHostWeb.WebSocket, String>()                // tracking socket -> uid
    private val lastLocations = HashMap<String, Map<String, Any?>>()                 // uid -> its TrackingEntry

    private lateinit var http: HttpServer
    private lateinit var tcp: ServerSocket
    private var web: AudioHostWeb? = null

    val httpPort: Int get() = http.address.port
    val tcpPort: Int get() = tcp.localPort
    /** The audio host's websockets are served (their port was free). */
    val servesWeb: Boolean get() = web != null
    /** The value for the app's server address setting. */
    val serverAddress: String get() = "127.0.0.1:$httpPort"

    fun start(): PttServer {
        http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), wantHttpPort), 0)
        http.createContext("/") { ex -> try { handle(ex) } finally { ex.close() } }
        http.executor = Executors.newCachedThreadPool { Thread(it, "ptt-http").apply { isDaemon = true } }
        http.start()
        tcp = ServerSocket(wantTcpPort, 50, InetAddress.getLoopbackAddress())
        thread(isDaemon = true, name = "ptt-tcp") {
            while (!tcp.isClosed) try { Conn(tcp.accept()).start() } catch (e: IOException) { }
        }
        startWeb()
        log("serverAddress $serverAddress, TCP port $tcpPort, uploads in $uploads")
        return this
    }

    fun stop() {
        http.stop(0)
        tcp.close()
        web?.stop()
        synchronized(lock) { watching.keys + tracking.keys }.forEach { it.close() }
        synchronized(lock) { open.toList() }.forEach { it.socket.close() }
    }

    private fun log(msg: String) = println("ptt-server: $msg")

    // ---- HTTP ----

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path
        val base = "http://" + (ex.requestHeaders.getFirst("Host") ?: serverAddress)
        try {
            when {
                ex.requestMethod == "GET" && path.startsWith("/xdm/android/uploads/") -> serveUpload(ex, path.substringAfterLast('/'))
                ex.requestMethod == "GET" && path == "/xdm/android/update/${updateApk?.name}" ->
                    reply(ex, 200, updateApk!!.readBytes(), "application/vnd.android.package-archive")
                path == "/xdm/android/LoginPermissionRequesthandler.php" || path == RPC_PATH -> rpc(ex, base)
                path == "/xdm/android/GroupList.php" -> groupList(ex)
                path.startsWith("/xdm/android/upload") -> upload(ex, path.removePrefix("/xdm/android/upload").removeSuffix(".php"), base)
                path == "/patrol/NfcPost.php" -> nfcPost(ex)
                else -> reply(ex, 404, "Not found".toByteArray(), "text/plain")
            }
        } catch (e: Exception) {
            log("$path: $e")
            reply(ex, 500, e.toString().toByteArray(), "text/plain")
        }
    }

    private fun reply(ex: HttpExchange, code: Int, body: ByteArray, type: String = "application/json") {
        ex.responseHeaders.add("Content-Type", type)
        ex.sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
        ex.responseBody.write(body)
    }

    private fun replyJson(ex: HttpExchange, value: Any?) = reply(ex, 200, json.toJson(value).toByteArray())

    private fun body(ex: HttpExchange) = json.fromJson(ex.requestBody.readBytes().decodeToString()) as Map<String, Any?>

    private fun rpc(ex: HttpExchange, base: String) {
        val req = body(ex)
        val cookie = ex.requestHeaders["Cookie"].orEmpty().flatMap { it.split(';') }.map { it.trim() }
            .firstOrNull { it.startsWith("$COOKIE=") }?.substringAfter('=')
        val out = LinkedHashMap<String, Any?>()
        out["id"] = (req["id"] as? Number)?.toLong()?.toString() ?: req["id"]?.toString()
        try {
            out["result"] = synchronized(lock) {
                call(req["method"] as? String ?: "", req["params"] as? Map<String, Any?> ?: emptyMap(), sessions[cookie], base, ex)
            }
        } catch (e: Refused) {
            log("${req["method"]}: ${e.message}")
            out["error"] = e.message
        }
        val etag = out["result"]?.let { "\"%08x\"".format(json.toJson(it).hashCode()) }
        if (etag != null && etag == ex.requestHeaders.getFirst("If-None-Match")) return reply(ex, 304, ByteArray(0))
        etag?.let { ex.responseHeaders.add("ETag", it) }
        replyJson(ex, out)
    }

    private fun call(method: String, p: Map<String, Any?>, session: Session?, base: String, ex: HttpExchange): Any? {
        val uid = p["uid"] as? String ?: ""
        val channel = p["channel"] as? String ?: ""
        return when (method) {
            "Registration.LoginPermissionRequest" -> {
                val u = check(uid)
                LinkedHashMap(settings).apply {
                    putIfAbsent("server_version", 3)
                    putAll(u.settings)
                    put("hash", hex(16))
                    put("server", base + RPC_PATH)
                    put("audio", URI(base).host)
                    put("audioport", tcpPort)
                    put("xcap_root", "$base/services")
                    put("webroot", "$base/xdm/android")
                    put("patrol_server", "$base/patrol")
                    put("nickname", u.nickname)
                    val client = (p["capabilities"] as? Map<String, Any?>)?.get("client:versionCode") as? Number
                    if (update != null && (client?.toInt() ?: 0) < (update["versionCode"] as Number).toInt()) {
                        put("updateurl", "$base/xdm/android/update/${updateApk!!.name}")
                    }
                    nonces[uid] = get("hash") as String to (get("server_version") as Number).toInt()
                }
            }
            "Registration.LoginRequest" -> {
                val u = check(uid)
                val (nonce, version) = nonces.remove(uid) ?: throw Refused("Invalid password")
                val expected = if (version > 0) sha256(u.password + nonce) else u.password + nonce
                if (!expected.equals(p["hash"] as? String, ignoreCase = true)) throw Refused("Invalid password")
                if (u.mustReset) throw Refused("PASSWORD_RESET").also { resetAllowed.add(uid) }
                val installId = installKey((p["capabilities"] as? Map<String, Any?>)?.get("client:installId"))
                checkTakeover(uid, installId, p["forceTakeover"] == true)
                conns[uid]?.let { drop(it) }
                sessions.values.removeIf { it.uid == uid }
                val s = Session(hex(16), uid, hex(16), installId).also { sessions[it.id] = it }
                ex.responseHeaders.add("Set-Cookie", "$COOKIE=${s.id}; Path=/")
                log("$uid logged in")
                mapOf("uid" to uid, "nickname" to u.nickname, "sessionidle" to (settings["sessionidle"] as? String ?: "10"),
                    "udpdata" to mapOf("login_token" to s.token))
            }
            "Registration.LogoutRequest" -> {
                val s = session ?: throw Refused(NO_SESSION)
                conns[s.uid]?.let { drop(it) }
                sessions.remove(s.id)
                log("${s.uid} logged out")
                mapOf("uid" to s.uid)
            }
            "Registration.IsSessionValidRequest" -> mapOf("uid" to (session ?: throw Refused(NO_SESSION)).uid, "valid" to true)
            "Channels.JoinChannelRequest" -> {
                val s = session ?: throw Refused(NO_SESSION)
                val g = groups[channel] ?: throw Refused("Channel does not exist: $channel")
                member(g, s.uid) ?: throw Refused("Not a member of $channel")
                if (s.joined.add(channel)) conns[s.uid]?.takeIf { it.announced }?.let { announceJoin(it, channel) }
                watchers(s.uid, mapOf("request" to "JOIN_GROUP", "session" to channel))
                mapOf("result" to true, "channel" to channel, "poc_T2" to (g["poc_T2"] ?: settings["poc_T2"] ?: 30))
            }
            "Channels.LeaveChannelRequest" -> {
                val s = session ?: throw Refused(NO_SESSION)
                if (s.joined.remove(channel)) {
                    floors[channel]?.takeIf { it.talker == s.uid }?.let { endFloor(it) }
                    groupConns(channel).forEach { it.send(5, offline(s.uid, channel)) }
                }
                mapOf("channel" to channel)
            }
            "Contacts.GetDomainUsersRequest" -> {
                val u = users[uid] ?: throw Refused("User does not exist: $uid")
                mapOf("users" to users.values.filter { it.domain == u.domain }.map { mapOf("username" to it.uid, "nickname" to it.nickname) })
            }
            "Registration.ResetPasswordRequest" -> {
                val u = users[uid] ?: throw Refused("User does not exist: $uid")
                if (!u.mustReset || !resetAllowed.remove(uid)) throw Refused("No password reset pending for $uid")
                u.password = p["newpassword"] as? String ?: throw Refused("No new password")
                u.mustReset = false
                mapOf("uid" to uid)
            }
            else -> throw Refused("Unknown method $method")
        }
    }

    /** The account checks of a login, with the error texts PTTError maps. */
    private fun check(uid: String): User {
        val u = users[uid] ?: throw Refused(
            if (users.values.none { it.domain == uid.substringAfter('@') }) "Domain does not exist: ${uid.substringAfter('@')}"
            else "User does not exist: $uid")
        if (u.disabled) throw Refused("Account disabled")
        if (u.expired) throw Refused("Account expired")
        return u
    }

    /**
     * A login from another device (installId, LoginRequest's capabilities) while the account is
     * connected is refused with the error PTTError maps to MANAGED_TAKEOVER_ERROR, unless it
     * carries forceTakeover (PTTService.doManagedTakeover).
     */
    private fun checkTakeover(uid: String, installId: String?, force: Boolean) {
        val s = sessions.values.firstOrNull { it.uid == uid } ?: return
        if (conns[uid] != null && s.installId != installId && !force)
            throw Refused("MANAGED_TAKEOVER_ERROR Account in use on another device")
    }

    /** The password check of the posts that carry uid and password. */
    private fun authed(uid: Any?, password: Any?) = synchronized(lock) {
        users[uid]?.takeIf { it.password == password && !it.disabled && !it.expired && !it.mustReset }
    }

    private fun groupList(ex: HttpExchange) {
        val req = body(ex)
        val u = authed(req["uid"], req["password"]) ?: return reply(ex, 403, "Invalid password".toByteArray(), "text/plain")
        val items = groups.values.filter { member(it, u.uid) != null }.map { g ->
            LinkedHashMap(g).apply {
                putIfAbsent("displayname", g["uri"])
                listOf("homegroup", "emergencygroup", "autologin").forEach { putIfAbsent(it, false) }
                put("members", members(g).map { mapOf("uid" to it["uid"], "role" to (it["role"] ?: "NORMAL")) })
            }
        }
        replyJson(ex, mapOf("items" to items,
            "contacts" to u.contacts.mapNotNull { users[it] }.map { mapOf("contact" to it.uid, "nickname" to it.nickname) }))
    }

    /** uploadimg / uploadvid / uploadaudio (X-WT-UID and X-WT-PW), uploadlog, uploadiccid. */
    private fun upload(ex: HttpExchange, kind: String, base: String) {
        val h = ex.requestHeaders
        if (kind in listOf("img", "vid", "audio") && authed(h.getFirst("X-WT-UID"), h.getFirst("X-WT-PW")) == null)
            return replyJson(ex, mapOf("id" to "0", "error" to "Invalid password"))
        val n = uploadSeq.incrementAndGet()
        val ext = when (kind) {
            "img" -> "jpg"
            "vid" -> "mp4"
            "audio" -> if (h.getFirst("Content-Type").orEmpty().contains("amr")) "amr" else "bin"
            "log" -> "gz"
            else -> "txt"
        }
        val file = File(uploads, "$kind$n.$ext").apply { writeBytes(ex.requestBody.readBytes()) }
        log("upload$kind from ${h.getFirst("X-WT-UID") ?: "-"}: ${file.length()} bytes as ${file.name}")
        val url = "$base/xdm/android/uploads/${file.name}"
        val result = mutableMapOf<String, Any?>("fullsize" to url)
        // No video decoder here: a video's thumbnail is the video itself, which the client shows as a link.
        if (kind == "img") result["thumb"] = thumbnail(file)?.let { "$base/xdm/android/uploads/$it" } ?: url
        if (kind == "vid") result["thumb"] = url
        replyJson(ex, mapOf("id" to "$n", "result" to result))
    }

    /** A thumbnail named with its size as _<width>x<height>_, as WebChatFragment reads it; null if not an image. */
    private fun thumbnail(file: File): String? = try {
        val img = ImageIO.read(file)
        val w = minOf(160, img.width)
        val t = BufferedImage(w, maxOf(1, img.height * w / img.width), BufferedImage.TYPE_INT_RGB)
        t.createGraphics().apply { drawImage(img, 0, 0, t.width, t.height, null); dispose() }
        "${file.nameWithoutExtension}_thumb_${t.width}x${t.height}_.jpg".also { ImageIO.write(t, "jpg", File(uploads, it)) }
    } catch (e: Exception) {
        null
    }

    private fun serveUpload(ex: HttpExchange, name: String) {
        val file = File(uploads, name)
        if (!name.matches(Regex("[\\w.-]+")) || !file.isFile) return reply(ex, 404, "Not found".toByteArray(), "text/plain")
        val type = mapOf("jpg" to "image/jpeg", "mp4" to "video/mp4", "amr" to "audio/amr", "gz" to "application/gzip")
        reply(ex, 200, file.readBytes(), type[file.extension] ?: "application/octet-stream")
    }

    private fun nfcPost(ex: HttpExchange) {
        val req = body(ex)
        val u = authed(req["uid"], req["password"]) ?: return replyJson(ex, mapOf("error" to "Invalid password"))
        log("${req["request"]} from ${u.uid}: ${req["tagid"]}")
        replyJson(ex, patrol.post(u.uid, req))
    }

    // ---- TCP ----

    private inner class Conn(val socket: Socket) : Thread("ptt-tcp-conn") {
        var uid = ""
        var announced = false
        var statusText = "ONLINE"
        var statusValue = "3"
        var publicKey = ""
        var mapOnly = false
        val subscriptions = HashSet<String>()
        private val out = socket.getOutputStream()

        init {
            isDaemon = true
        }

        fun send(command: Int, data: ByteArray) = synchronized(out) {
            try {
                out.write(Tlv.block(command, data))
                out.flush()
            } catch (e: IOException) {
                socket.close()
            }
        }

        override fun run() {
            val input = DataInputStream(BufferedInputStream(socket.getInputStream()))
            synchronized(lock) { open.add(this) }
            try {
                while (true) {
                    val items = Tlv.readBlock(input) ?: break
                    synchronized(lock) {
                        for (item in items) if (!socket.isClosed) onItem(this, item)
                        if (uid.isNotEmpty() && !announced && conns[uid] === this) {
                            announced = true
                            joined(uid).forEach { announceJoin(this, it) }
                            notifySubscribers(this)
                        }
                    }
                }
            } catch (e: Exception) {
                if (!socket.isClosed) log("TCP $uid: $e")
            } finally {
                synchronized(lock) { drop(this) }
            }
        }
    }

    private fun onItem(c: Conn, item: Item) {
        val f = item.strings
        if (c.uid.isEmpty()) {
            if (item.command == 0 || item.command == 46) tcpLogin(c, f[0], if (item.command == 46) f.getOrNull(1) else null)
            return
        }
        when (item.command) {
            5 -> {
                c.statusText = f.getOrElse(2) { "" }
                c.statusValue = f.getOrElse(3) { "3" }
                c.publicKey = f.getOrElse(4) { "" }
                if (c.announced) {
                    joined(c.uid).forEach { g -> groupConns(g).forEach { it.send(5, presence(c, g)) } }
                    notifySubscribers(c)
                }
            }
            6 -> location(c, item.data)
            51 -> c.mapOnly = true
            33 -> subscribe(c, f)
            43 -> {
                val err = talkError(c, f[0]) ?: floors[f[0]]?.takeIf { it.talker != c.uid }?.let { 0 }
                if (err != null) speechError(c, err) else c.send(43, Tlv.join(f[0], f.getOrNull(1)))
            }
            11 -> groupSpeech(c, f[0], f.getOrNull(1)?.toIntOrNull() ?: 0)
            32, 48 -> oneToOneSpeech(c, f[0], item.command == 48)
            12 -> floors.values.firstOrNull { it.talker == c.uid }?.let { endFloor(it) }
            16, 41, 49, 50 -> {
                val fl = floors.values.firstOrNull { it.talker == c.uid } ?: return
                if (System.currentTimeMillis() - fl.start > fl.maxMillis) {
                    speechError(c, 3)
                    endFloor(fl)
                } else {
                    val audio = Tlv.int(fl.id) + item.data
                    fl.listeners.forEach { it.send(item.command, audio) }
                }
            }
            31 -> groupText(c, f)
            36 -> oneToOneText(c, f)
            35 -> {
                val t = conns[f[0]]?.takeIf { it.announced }
                if (t == null) speechError(c, if (f[0] in users) 5 else 10) else t.send(35, Tlv.join(c.uid, f.getOrNull(1)))
            }
            38 -> conns[f[0]]?.send(38, Tlv.join(c.uid, *f.drop(1).toTypedArray()))
            14 -> c.send(20, item.data)
            4 -> drop(c)
        }
    }

    private fun tcpLogin(c: Conn, uid: String, token: String?) {
        val s = sessions.values.firstOrNull { it.uid == uid }
        if (s == null || (token != null && token != s.token)) {
            // Left open: TLVReaderThread reopens a closed socket at once, its fresh login closes this one
            log("TCP login of $uid refused")
            c.send(18, Tlv.int(2))
            return
        }
        conns[uid]?.let { drop(it) }
        c.uid = uid
        conns[uid] = c
        log("$uid connected")
    }

    private fun drop(c: Conn) {
        c.socket.close()
        open.remove(c)
        if (c.uid.isEmpty() || conns[c.uid] !== c) return
        conns.remove(c.uid)
        floors.values.filter { it.talker == c.uid }.forEach { endFloor(it) }
        if (c.announced) (joined(c.uid).flatMap { groupConns(it) } + conns.values.filter { subscribes(it, c.uid) })
            .toSet().forEach { it.send(5, offline(c.uid, "")) }
        log("${c.uid} disconnected")
    }

    private fun joined(uid: String): Set<String> = sessions.values.firstOrNull { it.uid == uid }?.joined ?: emptySet()

    /** The logged-in connections of a group's joined members. */
    private fun groupConns(group: String) = conns.values.filter { it.announced && group in joined(it.uid) }

    private fun members(g: Map<String, Any?>) = g["members"] as? List<Map<String, Any?>> ?: emptyList()

    private fun member(g: Map<String, Any?>, uid: String) = members(g).firstOrNull { it["uid"] == uid }

    private fun presence(c: Conn, group: String): ByteArray {
        val u = users.getValue(c.uid)
        val fields = mutableListOf<Any?>(c.uid, group, c.statusText, c.statusValue, u.nickname, u.phone)
        if (c.publicKey.isNotEmpty()) fields.add(c.publicKey)
        return Tlv.join(*fields.toTypedArray())
    }

    private fun offline(uid: String, group: String) = Tlv.join(uid, group, "OFFLINE", 2, users[uid]?.nickname, users[uid]?.phone)

    private fun announceJoin(c: Conn, group: String) {
        for (o in groupConns(group)) {
            c.send(5, presence(o, group))
            if (o !== c) o.send(5, presence(c, group))
        }
        announceAbsent(c, group)
    }

    /**
     * The joiner also gets the group's members who are not in it now: listed in the group (TLVHandler
     * adds a member only for an online-type group presence: UNAVAILABLE), then their own presence,
     * OFFLINE when not connected.
     */
    private fun announceAbsent(c: Conn, group: String) {
        val here = groupConns(group).map { it.uid }
        for (m in members(groups.getValue(group)).mapNotNull { users[it["uid"]] }) {
            if (m.uid == c.uid || m.uid in here) continue
            c.send(5, Tlv.join(m.uid, group, "UNAVAILABLE", 3, m.nickname, m.phone))
            c.send(5, conns[m.uid]?.takeIf { it.announced }?.let { presence(it, "") } ?: offline(m.uid, ""))
        }
    }

    private fun subscribes(o: Conn, uid: String) =
        uid in o.subscriptions || ("*" in o.subscriptions && users[uid]?.domain == users[o.uid]?.domain)

    private fun notifySubscribers(c: Conn) = conns.values.filter { it.announced && subscribes(it, c.uid) }.forEach { it.send(5, presence(c, "")) }

    private fun subscribe(c: Conn, uids: List<String>) {
        c.subscriptions.addAll(uids)
        val domain = users.getValue(c.uid).domain
        val targets = if ("*" in uids) users.values.filter { it.domain == domain }.map { it.uid } else uids.filter { it in users }
        for (t in targets) c.send(5, conns[t]?.takeIf { it.announced || it === c }?.let { presence(it, "") } ?: offline(t, ""))
    }

    private fun location(c: Conn, data: ByteArray) {
        if (data.size < 21) return
        val bb = ByteBuffer.wrap(data)
        if (bb.getFloat(5).isNaN() || bb.getFloat(9).isNaN()) return
        val mine = joined(c.uid)
        val domain = users.getValue(c.uid).domain
        for (o in conns.values) {
            if (o === c || !o.announced) continue
            val group = joined(o.uid).firstOrNull { it in mine }
                ?: if (o.mapOnly && users.getValue(o.uid).domain == domain) "" else continue
            o.send(6, data.copyOf(21) + Tlv.join(c.uid, group))
        }
        track(c.uid, data)
    }

    private fun speechError(c: Conn, code: Int) = c.send(13, byteArrayOf(code.toByte()))

    /** Why this user may not talk in the group, as a speech error code; null when it may. */
    private fun talkError(c: Conn, group: String): Int? {
        val m = groups[group]?.let { member(it, c.uid) } ?: return 2
        if (group !in joined(c.uid)) return 2
        return if (m["listenonly"] == true) 12 else null
    }

    private fun groupSpeech(c: Conn, group: String, priority: Int) {
        val held = floors[group]
        val err = talkError(c, group) ?: held?.takeIf { it.talker != c.uid && it.priority >= priority }?.let { 0 }
        if (err != null) return speechError(c, err)
        val g = groups.getValue(group)
        val t2 = ((g["poc_T2"] ?: settings["poc_T2"]) as? Number)?.toLong() ?: 30L
        grant(c, group, group, if (g["grouptype"] == "broadcast") 100 else priority, groupConns(group) - c, t2 * 1000)
    }

    private fun grant(c: Conn, key: String, source: String, priority: Int, listeners: List<Conn>, maxMillis: Long,
                      id: Int = sourceIds.getOrPut(source) { sourceIds.size + 1 }, talker: String = c.uid) {
        floors[key]?.let { endFloor(it) }
        floors.values.filter { it.talker == c.uid }.forEach { endFloor(it) }
        floors[key] = Floor(key, source, c.uid, id, priority, listeners, maxMillis)
        listeners.forEach { it.send(11, Tlv.join(source, talker, id, priority)) }
        listeners.forEach { watchers(it.uid, mapOf("request" to "SPEECH_START", "speaker" to c.uid)) }
        log("${c.uid} talks to $key (source id $id, ${listeners.size} listening)")
    }

    /**
     * 32 / 48 one-to-one speech start: the source name is the talker; encrypted (48), the talker
     * field says "e2eeuser", as TLVHandler reads it. To broadcast@<own domain> (a dispatcher's,
     * TalkTarget.newBroadcastTarget): every user of the domain, as AudioSourceManager.BROADCAST_ID.
     */
    private fun oneToOneSpeech(c: Conn, target: String, e2ee: Boolean) {
        val domain = users.getValue(c.uid).domain
        if (target == "broadcast@$domain") {
            if ((settings + users.getValue(c.uid).settings)["is_dispatcher"] == null) return speechError(c, 2)
            val all = conns.values.filter { it !== c && it.announced && users[it.uid]?.domain == domain }
            return grant(c, "${c.uid}>$target", c.uid, 255, all, Long.MAX_VALUE, id = -1)
        }
        val t = conns[target]?.takeIf { it.announced }
        if (t == null) speechError(c, if (target in users) 5 else 10)
        else grant(c, "${c.uid}>$target", c.uid, 0, listOf(t), Long.MAX_VALUE, talker = if (e2ee) "e2eeuser" else c.uid)
    }

    private fun endFloor(f: Floor) {
        if (floors[f.key] !== f) return
        floors.remove(f.key)
        f.listeners.forEach { it.send(12, Tlv.join(f.source, f.talker, f.id)) }
    }

    private fun groupText(c: Conn, f: List<String>) {
        val g = groups[f[0]] ?: return speechError(c, 10)
        if (member(g, c.uid) == null) return speechError(c, 9)
        val msg = Tlv.join(f[0], c.uid, f.getOrNull(1), f.getOrNull(2)?.toLongOrNull() ?: System.currentTimeMillis())
        groupConns(f[0]).filter { it !== c }.forEach { it.send(31, msg) }
    }

    private fun oneToOneText(c: Conn, f: List<String>) {
        val target = f[0]
        val seq = f.getOrNull(1)?.toIntOrNull() ?: return
        val msg = Tlv.join(c.uid, seq, f.getOrNull(2), f.getOrNull(3)?.toLongOrNull() ?: System.currentTimeMillis())
        val t = conns[target]?.takeIf { it.announced }
        when {
            target == "DOMAIN_SOS@server" -> conns.values.filter { it !== c && it.announced && users[it.uid]?.domain == users[c.uid]?.domain }
                .forEach { it.send(36, msg) }
            target.endsWith("@server") -> log("${c.uid} to $target: ${f.getOrNull(2)}")
            t != null -> {
                t.send(36, msg)
                if (seq >= 0) c.send(37, Tlv.join(seq, 0))
            }
            seq >= 0 -> speechError(c, if (target in users) 8 else 10)
        }
    }

    // ---- The audio host's web server: the takeover and tracking websockets, PowerTrigger.php ----

    /** On the audio host's default port, with TLS off (PTTPrefs.wsTrackUrl, managedTakeoverWebsocketUrl), when it is free. */
    private fun startWeb() {
        web = try {
            AudioHostWeb(WEB_PORT, setOf(TAKEOVER_WS, TRACK_WS), ::webPost, ::webText) { ws ->
                synchronized(lock) { watching.remove(ws); tracking.remove(ws) }
            }
        } catch (e: IOException) {
            log("websockets not served: port $WEB_PORT: $e")
            null
        }
    }

    /** SubscribeUser (ManagedTakeoverHandler) and SubscribeDomainLocations (TrackingModel), checked by password. */
    private fun webText(ws: AudioHostWeb.WebSocket, text: String): Unit = synchronized(lock) {
        val req = try { json.fromJson(text) as Map<String, Any?> } catch (e: Exception) { return }
        val u = authed(req["user"], req["password"])
        val answer = mutableMapOf<String, Any?>("seq" to req["seq"], "code" to if (u == null) 403 else 0)
        if (u == null) answer["error"] = "Invalid password"
        ws.send(json.toJson(answer.filterValues { it != null }))
        when {
            u == null -> ws.close()
            ws.path == TAKEOVER_WS && req["request"] == "SubscribeUser" -> watching[ws] = u.uid to (installKey(req["installid"]) ?: "")
            ws.path == TRACK_WS && req["request"] == "SubscribeDomainLocations" -> {
                tracking[ws] = u.uid
                val known = lastLocations.filterKeys { it != u.uid && users[it]?.domain == u.domain }.values
                if (known.isNotEmpty()) ws.send(json.toJson(mapOf("locations" to known.toList())))
            }
        }
        log("${u?.uid}: ${req["request"]} on ${ws.path}")
    }

    /** The devices waiting to take over uid's session (other than the one logged in) are told what it gets. */
    private fun watchers(uid: String, message: Map<String, Any?>) {
        val active = sessions.values.firstOrNull { it.uid == uid }?.installId
        watching.filterValues { it.first == uid && it.second != active }.keys.forEach { it.send(json.toJson(message)) }
    }

    /** The client's installation id (PTTPrefs.installationID, a Long below 2^53) as a JSON number, or "i" and its digits. */
    private fun installKey(v: Any?) = v?.toString()?.removePrefix("i")?.toDoubleOrNull()?.toLong()?.toString()

    /** PowerTrigger.php: a device's power connected or not reaches the others waiting for its session (ACTION_POWER). */
    private fun webPost(path: String, body: String): Pair<Int, String> = synchronized(lock) {
        if (path != "/xdm/android/PowerTrigger.php") return 404 to "Not found"
        val req = json.fromJson(body) as Map<String, Any?>
        val u = authed(req["uid"], req["password"]) ?: return 403 to json.toJson(mapOf("error" to "Invalid password"))
        val from = installKey(req["installid"])
        watching.filterValues { it.first == u.uid && it.second != from }.keys
            .forEach { it.send(json.toJson(mapOf("request" to "ACTION_POWER", "connected" to (req["connected"] == true)))) }
        200 to json.toJson(mapOf("result" to "ok"))
    }

    /** A location (as IncomingTLV.getLocation reads it) as TrackingEntry, to the domain's tracking sockets. */
    private fun track(uid: String, data: ByteArray) {
        val bb = ByteBuffer.wrap(data)
        val entry = linkedMapOf<String, Any?>("username" to uid, "nick" to users[uid]?.nickname, "timestamp" to bb.getInt(1),
            "latitude" to bb.getFloat(5).toDouble(), "longitude" to bb.getFloat(9).toDouble())
        // Accuracy and altitude in tenths of a metre, bearing in hundredths of a degree, as the entry keeps them
        mapOf("accuracy" to 13, "bearing" to 17, "altitude" to 19).forEach { (k, at) -> bb.getShort(at).toInt().takeIf { it != -1 }?.let { entry[k] = it } }
        if (data.size >= 53) entry.putAll(mapOf("network_subtype" to bb.getShort(25).toInt(), "batterylevel" to data[51].toInt(), "powersource" to data[52].toInt()))
        lastLocations[uid] = entry
        val domain = users.getValue(uid).domain
        tracking.filterValues { it != uid && users[it]?.domain == domain }.keys.forEach { it.send(json.toJson(mapOf("locations" to listOf(entry)))) }
    }

    private fun sha256(s: String) = MessageDigest.getInstance("SHA-256").digest(s.toByteArray()).joinToString("") { "%02x".format(it) }

    private fun hex(bytes: Int) = ByteArray(bytes).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) }

    private companion object {
        const val RPC_PATH = "/xdm/android/rpc.php"
        const val COOKIE = "PTTSESSION"
        const val NO_SESSION = "Session not valid"
        const val WEB_PORT = 80
        const val TAKEOVER_WS = "/managedtakeoverws/start"
        const val TRACK_WS = "/trackws/start"
    }
}
