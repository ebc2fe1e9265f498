/*
 * Resolves a map from channel key to logo URL, and downloads single logo images after checking
 * they are real raster images. logos() answers from the in-memory map first, then from
 * logo_index.json in filesDir while it is younger than CACHE_MS, and otherwise downloads two JSON
 * arrays, joins them with LogoIndex.build and writes the result back to that file. Once memory is
 * set, every later call returns it for the rest of this object's life. fetchImage does not use the
 * index and has its own client with shorter timeouts.
 */
package com.zalvavan.iptv.data

import com.zalvavan.iptv.domain.LogoIndex
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import java.io.File
import java.util.concurrent.TimeUnit

/** 开放台标索引（频道 → 台标 URL），带磁盘缓存，联网失败时沿用旧缓存。 */
class LogoCatalog(
    private val filesDir: File,
    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(12, TimeUnit.SECONDS)
        .readTimeout(40, TimeUnit.SECONDS)
        .callTimeout(50, TimeUnit.SECONDS)
        .followRedirects(true)
        .followSslRedirects(true)
        .build(),
    private val imageClient: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(6, TimeUnit.SECONDS)
        .readTimeout(8, TimeUnit.SECONDS)
        .callTimeout(10, TimeUnit.SECONDS)
        .followRedirects(true)
        .followSslRedirects(true)
        .build(),
) {
    // 内存缓存，避免每次台标候选都读磁盘 / 联网。
    @Volatile
    private var memory: Map<String, String>? = null

    /**
     * Whatever lands in memory is never reloaded, so a failed refresh that falls back to an
     * expired cache stops further downloads until a new LogoCatalog is made.
     */
    fun logos(): Map<String, String> {
        memory?.let { return it }
        // 优先用磁盘缓存；过期或缺失时再联网（任一公开源失败自动换备用）。
        val cached = readCache()
        if (cached != null && !cacheExpired()) {
            memory = cached
            return cached
        }
        // Any exception from either download or from LogoIndex.build becomes null here and leads
        // to the old-cache fallback below.
        val fresh = runCatching { downloadIndex() }.getOrNull()
        if (fresh != null) {
            writeCache(fresh)
            memory = fresh
            return fresh
        }
        // 公开源全部失败 → 沿用旧缓存（若有），否则空；没有旧缓存时不记住，下次再联网。
        memory = cached
        return cached ?: emptyMap()
    }

    /**
     * 取台标并校验真的是图片（拒绝 HTML 页面和 SVG）。
     */
    fun fetchImage(url: String): ByteArray? {
        // Each return null inside use leaves fetchImage at once, and use still closes the
        // response; network or URL errors become null through getOrNull.
        return runCatching {
            val request = Request.Builder()
                .url(url)
                .header("User-Agent", PlaylistFetcher.USER_AGENT)
                .build()
            imageClient.newCall(request).execute().use { response ->
                if (!response.isSuccessful) return null
                val type = response.header("Content-Type").orEmpty()
                if (type.contains("text/html", true) || type.contains("svg", true)) return null
                val bytes = response.body?.bytes() ?: return null
                if (bytes.size < 32 || bytes.size > 2_000_000) return null
                if (!looksLikeImage(bytes, type)) return null
                bytes
            }
        }.getOrNull()
    }

    /**
     * Channels are fetched first, so if every channel source fails, the logo sources are never
     * tried and the exception reaches logos().
     */
    private fun downloadIndex(): Map<String, String> {
        val channels = downloadFirst(CHANNEL_URLS)
        val logos = downloadFirst(LOGO_URLS)
        return LogoIndex.build(channels, logos)
    }

    /** 依次尝试候选源，第一个能拿到内容的返回（一源挂了自动换备用）。 */
    private fun downloadFirst(urls: List<String>): String {
        // Only the last failure is kept; with an empty list nothing is tried and the fallback
        // exception is thrown.
        var lastError: Exception? = null
        for (url in urls) {
            try {
                val request = Request.Builder()
                    .url(url)
                    .header("User-Agent", PlaylistFetcher.USER_AGENT)
                    .build()
                // The return inside use leaves downloadFirst with the first body that passes and
                // skips the remaining URLs.
                client.newCall(request).execute().use { response ->
                    if (!response.isSuccessful) throw IllegalStateException("HTTP ${response.code}")
                    val body = response.body?.string().orEmpty()
                    // 简单校验：只接受 JSON 数组。
                    if (!body.trimStart().startsWith("[")) throw IllegalStateException("不是台标数据")
                    return body
                }
            } catch (e: Exception) {
                lastError = e // 这个源挂了，试下一个备用源
            }
        }
        throw lastError ?: IllegalStateException("没有台标数据")
    }

    private fun readCache(): Map<String, String>? {
        val file = cacheFile()
        if (!file.isFile) return null
        return runCatching {
            // A file without a logos object makes readCache return null, and malformed JSON
            // becomes null through getOrNull.
            val logos = JSONObject(file.readText()).optJSONObject("logos") ?: return null
            val map = mutableMapOf<String, String>()
            val keys = logos.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                val value = logos.optString(key)
                // 只保留键非空、值以 http 开头的项。
                if (key.isNotBlank() && value.startsWith("http")) map[key] = value
            }
            // The map can be empty when every entry was filtered out, and logos() still treats
            // that as a usable cache.
            map
        }.getOrNull()
    }

    private fun writeCache(logos: Map<String, String>) {
        val logosObject = JSONObject().apply { logos.forEach { (key, value) -> put(key, value) } }
        val payload = JSONObject().apply {
            // savedAt is in epoch milliseconds, and cacheExpired reads it back.
            put("savedAt", System.currentTimeMillis())
            put("logos", logosObject)
        }
        val file = cacheFile()
        file.parentFile?.mkdirs()
        file.writeText(payload.toString())
    }

    private fun cacheExpired(): Boolean {
        val savedAt = runCatching { JSONObject(cacheFile().readText()).optLong("savedAt") }.getOrDefault(0L)
        // A missing savedAt reads as 0 and counts as expired; a file saved 80 hours ago is past
        // the 72-hour limit.
        return savedAt <= 0L || System.currentTimeMillis() - savedAt > CACHE_MS
    }

    private fun cacheFile() = File(filesDir, "logo_index.json")

    private fun looksLikeImage(bytes: ByteArray, contentType: String): Boolean =
        when {
            // A declared image type is accepted without a byte check, while a generic type such as
            // application/octet-stream falls through to the signature checks; this startsWith is
            // case-sensitive.
            contentType.startsWith("image/") && !contentType.contains("svg", true) -> true
            bytes.size >= 4 && bytes[0] == 0x89.toByte() && bytes[1] == 0x50.toByte() -> true // PNG
            bytes.size >= 3 && bytes[0] == 0xFF.toByte() && bytes[1] == 0xD8.toByte() -> true // JPEG
            bytes.size >= 6 && bytes[0] == 'G'.code.toByte() && bytes[1] == 'I'.code.toByte() -> true // GIF
            // Bytes 8 to 11 must spell WEBP.
            bytes.size >= 12 && bytes.copyOfRange(8, 12).decodeToString() == "WEBP" -> true
            else -> false
        }

    private companion object {
        // channels.json 是频道元数据，logos.json 是台标库；
        // 两者在客户端合成 频道 → 台标 URL 的索引。
        val CHANNEL_URLS = listOf(
            "https://iptv-org.github.io/api/channels.json",
        )
        val LOGO_URLS = listOf(
            "https://iptv-org.github.io/api/logos.json",
        )
        const val CACHE_MS = 72L * 60L * 60L * 1000L // 缓存 3 天
    }
}
