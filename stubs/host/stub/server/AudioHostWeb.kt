// Stands in for the PTT server: its web server on the audio host's default port, where the client
// opens its websockets (ManagedTakeoverHandler, TrackingModel: OkHttp's RFC 6455 client) and posts
// PowerTrigger.php. Written on the JDK: the HTTP upgrade handshake, the client's masked frames
// (text, continuation, ping, close) and unmasked text frames back; plain posts get one answer.
package stub.server

import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.IOException
import java.io.InputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.ByteBuffer
import java.security.MessageDigest
import java.util.Base64
import kotlin.concurrent.thread

class AudioHostWeb(port: Int, private val wsPaths: Set<String>, private val onPost: (String, String) -> Pair<Int, String>,
                   private val onText: (WebSocket, String) -> Unit, private val onClose: (WebSocket) -> Unit) {
    private val server = ServerSocket(port, 50, InetAddress.getLoopbackAddress())
    val port: Int get() = server.localPort

    class WebSocket(val path: String, private val socket: Socket) {
        private val out = socket.getOutputStream()

        fun send(text: String) = frame(1, text.toByteArray())

        fun close() = socket.close()

        internal fun frame(opcode: Int, data: ByteArray) = synchronized(out) {
            val head = ByteArrayOutputStream()
            head.write(0x80 or opcode)
            when {
                data.size < 126 -> head.write(data.size)
                data.size < 65536 -> { head.write(126); head.write(data.size shr 8); head.write(data.size and 0xff) }
                else -> { head.write(127); head.write(ByteBuffer.allocate(8).putLong(data.size.toLong()).array()) }
            }
            try {
                out.write(head.toByteArray() + data)
                out.flush()
            } catch (e: IOException) {
                socket.close()
            }
        }
    }

    init {
        thread(isDaemon = true, name = "ptt-web") {
            while (!server.isClosed) try {
                val s = server.accept()
                thread(isDaemon = true, name = "ptt-web-conn") { s.use { serve(it) } }
            } catch (e: IOException) { }
        }
    }

    fun stop() = server.close()

    private fun serve(s: Socket) {
        val input = DataInputStream(s.getInputStream().buffered())
        val (method, path) = line(input).split(' ').let { it[0] to it.getOrElse(1) { "" }.substringBefore('?') }
        val headers = generateSequence { line(input).takeIf { it.isNotEmpty() } }
            .associate { it.substringBefore(':').trim().lowercase() to it.substringAfter(':').trim() }
        val out = s.getOutputStream()
        if (headers["upgrade"].equals("websocket", true) && path in wsPaths) {
            val accept = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1")
                .digest((headers["sec-websocket-key"] + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").toByteArray()))
            out.write("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\nSec-WebSocket-Accept: $accept\r\n\r\n".toByteArray())
            out.flush()
            val ws = WebSocket(path, s)
            try {
                frames(input, ws)
            } catch (e: IOException) {
            } finally {
                onClose(ws)
            }
            return
        }
        val body = ByteArray(headers["content-length"]?.toIntOrNull() ?: 0).also { input.readFully(it) }
        val (code, answer) = if (method == "POST") onPost(path, body.decodeToString()) else 404 to "Not found"
        val bytes = answer.toByteArray()
        out.write("HTTP/1.1 $code ${if (code == 200) "OK" else "Error"}\r\nContent-Type: application/json\r\nContent-Length: ${bytes.size}\r\nConnection: close\r\n\r\n".toByteArray() + bytes)
        out.flush()
    }

    /** Reads the client's frames until it closes; a text message may come in fragments. */
    private fun frames(input: DataInputStream, ws: WebSocket) {
        val message = ByteArrayOutputStream()
        while (true) {
            val b0 = input.readUnsignedByte()
            val b1 = input.readUnsignedByte()
            val len = when (val n = b1 and 0x7f) { 126 -> input.readUnsignedShort().toLong(); 127 -> input.readLong(); else -> n.toLong() }
            val mask = if (b1 and 0x80 != 0) ByteArray(4).also { input.readFully(it) } else null
            val data = ByteArray(len.toInt()).also { input.readFully(it) }
            mask?.let { for (i in data.indices) data[i] = (data[i].toInt() xor it[i % 4].toInt()).toByte() }
            when (b0 and 0x0f) {
                0, 1 -> {
                    message.write(data)
                    if (b0 and 0x80 != 0) onText(ws, message.toString(Charsets.UTF_8)).also { message.reset() }
                }
                8 -> return ws.frame(8, data.copyOf(minOf(2, data.size)))
                9 -> ws.frame(10, data)
            }
        }
    }

    private fun line(input: InputStream): String {
        val sb = StringBuilder()
        while (true) {
            val c = input.read()
            if (c < 0 || c == '\n'.code) return sb.toString().trimEnd('\r')
            sb.append(c.toChar())
        }
    }
}
