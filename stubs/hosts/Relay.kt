// Stand-in for the cloud relay (WebSocket) that CloudDispatchClient (role=server) and
// CloudWorkerClient (role=worker) connect to: ws://127.0.0.1:<port>/?role=..&fleet_id=..
// [&worker_id=..]&token=... It pairs one server with its workers per fleet, forwards worker frames
// to the server with worker_id added and server frames to the worker named in target_worker_id
// (to all without one), tells the server worker_connected / worker_disconnected and the workers
// server_disconnected / server_reconnected, and refuses with HTTP 401 any token other than the
// HMAC-SHA256 of the fleet id under the back office's key (it cannot check Google-signed
// Firebase ID tokens, so it refuses those and the client falls back to the HMAC).
package stubs.hosts

import android.util.Base64
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URLDecoder
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlin.concurrent.thread

class Relay(private val key: String) {

    private val listener = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
    private val servers = ConcurrentHashMap<String, Peer>()
    private val workers = ConcurrentHashMap<String, ConcurrentHashMap<String, Peer>>()

    val url: String get() = "ws://127.0.0.1:${listener.localPort}"

    private class Peer(val socket: Socket, val fleet: String, val workerId: String?) {
        private val out: OutputStream = socket.getOutputStream()

        fun send(text: String) = frame(0x1, text.toByteArray())

        fun frame(opcode: Int, payload: ByteArray) = synchronized(out) {
            try {
                out.write(0x80 or opcode)
                when {
                    payload.size < 126 -> out.write(payload.size)
                    payload.size < 65536 -> out.write(byteArrayOf(126.toByte(), (payload.size shr 8).toByte(), payload.size.toByte()))
                    else -> { out.write(127); for (shift in 56 downTo 0 step 8) out.write((payload.size.toLong() shr shift).toInt() and 0xff) }
                }
                out.write(payload)
                out.flush()
            } catch (e: IOException) {
                socket.close()
            }
        }
    }

    fun start(): Relay {
        thread(isDaemon = true) {
            while (!listener.isClosed) {
                val socket = try { listener.accept() } catch (e: IOException) { break }
                thread(isDaemon = true) { socket.use { serve(it) } }
            }
        }
        return this
    }

    fun stop() {
        listener.close()
        (servers.values + workers.values.flatMap { it.values }).forEach { it.socket.close() }
    }

    private fun serve(socket: Socket) {
        val input = socket.getInputStream()
        val requestLine = readLine(input)
        val headers = generateSequence { readLine(input).takeIf { it.isNotEmpty() } }
            .associate { it.substringBefore(':').trim().lowercase() to it.substringAfter(':').trim() }
        val query = requestLine.split(' ').getOrElse(1) { "" }.substringAfter('?', "").split('&').filter { '=' in it }
            .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        val fleet = query["fleet_id"].orEmpty()
        val role = query["role"]
        val workerId = query["worker_id"]
        val out = socket.getOutputStream()
        if (fleet.isEmpty() || query["token"] != hmac(fleet) || !(role == "server" || role == "worker" && !workerId.isNullOrEmpty())) {
            out.write("HTTP/1.1 401 Unauthorized\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".toByteArray())
            return
        }
        // No Upgrade, Connection or Sec-WebSocket-Version header is checked, and a missing key
        // still gets a 101. RFC 6455 servers answer such a malformed handshake with an HTTP error
        // such as 400.
        val accept = Base64.encodeToString(MessageDigest.getInstance("SHA-1")
            .digest((headers["sec-websocket-key"] + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").toByteArray()), Base64.NO_WRAP)
        val peer = Peer(socket, fleet, if (role == "worker") workerId else null)
        synchronized(servers) { // joined before anyone who saw this socket open can connect
            out.write("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\nSec-WebSocket-Accept: $accept\r\n\r\n".toByteArray())
            join(peer)
        }
        try {
            val message = ByteArrayOutputStream()
            while (true) {
                val head = input.read()
                if (head < 0) break
                val second = input.read()
                var length = (second and 0x7f).toLong()
                if (length == 126L) length = ((input.read() shl 8) or input.read()).toLong()
                else if (length == 127L) length = (0 until 8).fold(0L) { acc, _ -> (acc shl 8) or input.read().toLong() }
                // Unmasked client frames are read and forwarded here, whereas RFC 6455 requires a
                // server to close the connection when a client frame is not masked.
                val mask = if (second and 0x80 != 0) readBytes(input, 4) else null
                val payload = readBytes(input, length.toInt())
                if (mask != null) for (i in payload.indices) payload[i] = (payload[i].toInt() xor mask[i % 4].toInt()).toByte()
                // Binary frames and reserved opcodes are dropped without closing the connection,
                // whereas RFC 6455 fails the connection on an unknown opcode.
                when (head and 0x0f) {
                    0x8 -> { peer.frame(0x8, payload); break }
                    0x9 -> peer.frame(0xA, payload)
                    0x0, 0x1 -> {
                        message.write(payload)
                        // Invalid UTF-8 in a text message is decoded leniently with replacement
                        // characters and still forwarded, whereas RFC 6455 fails the connection on
                        // it.
                        if (head and 0x80 != 0) { forward(peer, message.toString("UTF-8")); message.reset() }
                    }
                }
            }
        } catch (e: IOException) {
            // the peer went away
        } finally {
            synchronized(servers) { leave(peer) }
        }
    }

    private fun join(peer: Peer) {
        val fleetWorkers = workers.getOrPut(peer.fleet) { ConcurrentHashMap() }
        if (peer.workerId == null) {
            servers.put(peer.fleet, peer)?.socket?.close()
            fleetWorkers.values.forEach { it.send(event("server_reconnected")) }
        } else {
            fleetWorkers.put(peer.workerId, peer)?.socket?.close()
            val server = servers[peer.fleet]
            if (server != null) server.send(event("worker_connected").put("worker_id", peer.workerId)) else peer.send(event("server_disconnected"))
        }
    }

    private fun leave(peer: Peer) {
        if (peer.workerId == null) {
            if (servers.remove(peer.fleet, peer)) workers[peer.fleet]?.values?.forEach { it.send(event("server_disconnected")) }
        } else if (workers[peer.fleet]?.remove(peer.workerId, peer) == true) {
            servers[peer.fleet]?.send(event("worker_disconnected").put("worker_id", peer.workerId))
        }
    }

    private fun forward(from: Peer, text: String) {
        val fleetWorkers = workers[from.fleet] ?: return
        if (from.workerId != null) {
            servers[from.fleet]?.send(JSONObject(text).put("worker_id", from.workerId).toString())
        } else {
            val target = JSONObject(text).optString("target_worker_id")
            if (target.isEmpty()) fleetWorkers.values.forEach { it.send(text) } else fleetWorkers[target]?.send(text)
        }
    }

    private fun event(type: String) = JSONObject().put("type", type)

    private fun Peer.send(json: JSONObject) = send(json.toString())

    private fun hmac(fleet: String): String {
        val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(key.toByteArray(), "HmacSHA256")) }
        return mac.doFinal(fleet.toByteArray()).joinToString("") { "%02x".format(it) }
    }

    private fun readLine(input: InputStream): String {
        val line = StringBuilder()
        while (true) {
            val c = input.read()
            if (c < 0 || c == '\n'.code) return line.toString().trimEnd('\r')
            line.append(c.toChar())
        }
    }

    private fun readBytes(input: InputStream, count: Int): ByteArray {
        val bytes = ByteArray(count)
        var read = 0
        while (read < count) {
            val n = input.read(bytes, read, count - read)
            if (n < 0) throw IOException("closed")
            read += n
        }
        return bytes
    }
}
