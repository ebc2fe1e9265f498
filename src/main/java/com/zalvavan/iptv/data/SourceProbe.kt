package com.zalvavan.iptv.data

import android.content.Context
import android.net.wifi.WifiManager
import java.net.ConnectException
import java.net.DatagramPacket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.MulticastSocket
import java.net.Socket
import java.net.SocketTimeoutException
import java.net.URI
import java.util.Locale
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * Liveness probe for source URLs. Chooses the check by the URL scheme:
 * HTTP(S) URLs get a real GET (status + playlist-or-binary); RTSP sources get a
 * TCP reachability check; UDP/RTP sources bind the port, join the multicast group
 * if there is one, and wait briefly for one datagram.
 */
class SourceProbe(
    private val context: Context? = null,
    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(12, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .callTimeout(20, TimeUnit.SECONDS)
        .followRedirects(true)
        .followSslRedirects(true)
        .retryOnConnectionFailure(false)
        .build(),
) {
    /**
     * Timeouts give UNKNOWN and a refused connection gives DEAD. Any other failure, including an
     * unresolvable UDP host, gives UNKNOWN.
     */
    fun check(source: SourceEntity): ProbeResult {
        return try {
            reachable(source.streamUrl, source.userAgent, source.referer)
        } catch (_: SocketTimeoutException) {
            ProbeResult.UNKNOWN
        } catch (_: ConnectException) {
            ProbeResult.DEAD
        } catch (_: Exception) {
            ProbeResult.UNKNOWN
        }
    }

    private fun reachable(url: String, userAgent: String?, referer: String?): ProbeResult {
        // A URL that cannot be parsed is reported as DEAD.
        val uri = runCatching { URI(url.trim()) }.getOrNull() ?: return ProbeResult.DEAD
        return when (uri.scheme?.lowercase()) {
            "http", "https" -> httpAlive(url, userAgent, referer)
            "rtsp" -> if (tcpAlive(uri)) ProbeResult.ALIVE else ProbeResult.DEAD
            "udp", "rtp" -> udpAlive(uri)
            else -> ProbeResult.DEAD
        }
    }

    private fun httpAlive(url: String, userAgent: String?, referer: String?): ProbeResult {
        val request = Request
            .Builder()
            .url(url)
            .header(
                "User-Agent",
                userAgent?.takeIf { it.isNotBlank() }
                    ?: PlaylistFetcher.USER_AGENT,
            )
            .header("Accept-Encoding", "identity")
            .apply { if (referer != null) header("Referer", referer) }
            .build()
        return client.newCall(request).execute().use { response ->
            val peek = response.peekBody(2048).string()
            classifyHttp(response.code, response.header("Content-Type").orEmpty(), peek)
        }
    }

    private fun tcpAlive(uri: URI): Boolean {
        val host = uri.host ?: return false
        // RTSP's standard port is used when the URL has none.
        val port = if (uri.port > 0) uri.port else 554
        // A failed connect throws rather than returning false, so check() decides between DEAD and
        // UNKNOWN.
        Socket().use { socket ->
            socket.connect(InetSocketAddress(host, port), 10_000)
        }
        return true
    }

    private fun udpAlive(uri: URI): ProbeResult {
        val host = uri.host ?: return ProbeResult.DEAD
        val port = uri.port
        // UDP/RTP has no default port, so a URL without one is DEAD.
        if (port <= 0) return ProbeResult.DEAD
        val group = InetAddress.getByName(host)
        // Wi-Fi may filter multicast unless this lock is held. With no context, there is no lock
        // and the probe runs anyway.
        val multicastLock = context?.getSystemService(Context.WIFI_SERVICE)
            ?.let { it as? WifiManager }
            ?.createMulticastLock("source-probe")
            ?.apply { setReferenceCounted(false) }
        if (multicastLock?.isHeld == false) multicastLock.acquire()
        // Created unbound so reuseAddress takes effect before bind, letting a player on the same
        // port coexist.
        val socket = MulticastSocket(null)
        socket.reuseAddress = true
        socket.soTimeout = 10_000
        try {
            socket.bind(InetSocketAddress(port))
            if (group.isMulticastAddress) socket.joinGroup(group)
            // Longer datagrams are truncated. Only the arrival of one datagram matters.
            val buffer = ByteArray(188)
            val packet = DatagramPacket(buffer, buffer.size)
            socket.receive(packet)
            return if (packet.length > 0) ProbeResult.ALIVE else ProbeResult.UNKNOWN
        } catch (_: Exception) {
            return ProbeResult.UNKNOWN
        } finally {
            socket.close()
            if (multicastLock?.isHeld == true) multicastLock.release()
        }
    }
}

/**
 * Maps an HTTP status, content type and the start of the response body to a
 * tri-state verdict: a playlist with a 2xx/3xx status is ALIVE, 404/410 is DEAD,
 * any other non-2xx/3xx status is UNKNOWN, and an HTML page is DEAD.
 */
fun classifyHttp(code: Int, contentType: String, peek: String): ProbeResult {
    val text = peek.trimStart()
    // Checked before the status, so a 200 playlist served as text/html is still ALIVE.
    val playlist = text.startsWith("#EXTM3U") ||
        contentType.contains("mpegurl", true) || contentType.contains("m3u8", true)
    if (playlist && code in 200..399) {
        return ProbeResult.ALIVE
    }
    return when (code) {
        404, 410 -> ProbeResult.DEAD
        // For example, 500 is UNKNOWN, while a 404 playlist is DEAD.
        !in 200..399 -> ProbeResult.UNKNOWN
        else -> {
            val isHtml = contentType.contains("text/html", true) ||
                text.contains("<html", true) || text.contains("<!doctype", true)
            if (isHtml) {
                ProbeResult.DEAD
            } else {
                // Non-HTML 2xx/3xx bodies count as streams, including empty ones.
                ProbeResult.ALIVE
            }
        }
    }
}
