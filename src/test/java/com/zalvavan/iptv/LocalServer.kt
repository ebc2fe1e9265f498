package com.zalvavan.iptv

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress

/**
 * Test support: an HTTP server on 127.0.0.1 that answers each path with the status and body it was
 * given (404 for others) and remembers the paths and headers it was asked for.
 */
class LocalServer : AutoCloseable {
    private val routes = mutableMapOf<String, Pair<Int, ByteArray>>()
    val requests = mutableListOf<Pair<String, Map<String, String>>>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            val path = exchange.requestURI.path
            synchronized(requests) {
                requests += path to exchange.requestHeaders.mapValues { it.value.joinToString() }
            }
            val (status, body) = synchronized(routes) { routes[path] } ?: (404 to ByteArray(0))
            exchange.sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
            if (body.isNotEmpty()) exchange.responseBody.use { it.write(body) }
            exchange.close()
        }
        start()
    }

    fun serve(path: String, body: ByteArray, status: Int = 200): String {
        synchronized(routes) { routes[path] = status to body }
        return url(path)
    }

    fun serve(path: String, body: String, status: Int = 200): String = serve(path, body.toByteArray(), status)

    fun url(path: String) = "http://127.0.0.1:${server.address.port}$path"

    override fun close() = server.stop(0)
}
