/*
 * Downloads playlist text from candidate URLs and tells the caller whether it changed since the
 * stored stamp. fetch gets each URL's stamp from previous and sends its validators. It checks the
 * body with looksLikePlaylist and compares the SHA-256 hex from digest against the stamp's digest.
 */
package com.zalvavan.iptv.data

import java.io.IOException
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request

// 候选地址逐个尝试；单个地址内完成 GET（续传时附
// If-None-Match / If-Modified-Since，304 即"远端没变"）→ 读正文 → 像不像列表
// （HTML 错误页不像）→ 指纹。一个地址出问题才换下一个；全部失败把"最后一个错误"
// 抛给上层。超时与重试策略收拢于此。
class PlaylistFetcher(
    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .callTimeout(25, TimeUnit.SECONDS)
        .followRedirects(true)
        .followSslRedirects(true)
        .retryOnConnectionFailure(true)
        .build(),
) {

    fun fetch(
        urls: List<String>,
        previous: (String) -> PlaylistStamp?,
    ): PlaylistFetch {
        // Only the newest failure is kept, so the thrown exception describes the last address
        // tried.
        var lastError: Exception? = null
        // Blank entries are skipped silently; if all are blank, the fallback IOException below is
        // thrown.
        for (url in urls.filter { it.isNotBlank() }) {
            try {
                val stamp = previous(url)
                val request = Request.Builder()
                    .url(url)
                    .header("User-Agent", USER_AGENT)
                    .header("Cache-Control", "no-cache")
                    .header("Pragma", "no-cache")
                    .apply {
                        stamp?.etag?.let { header("If-None-Match", it) }
                        stamp?.modified?.let { header("If-Modified-Since", it) }
                    }
                    .build()
                client.newCall(request).execute().use { response ->
                    val etag = response.header("ETag") ?: stamp?.etag
                    val modified = response.header("Last-Modified") ?: stamp?.modified
                    // A 304 has no body, so the stored digest is echoed back, or an empty string
                    // when there is no stamp.
                    if (response.code == 304) {
                        return PlaylistFetch(
                            unchanged = true,
                            body = "",
                            url = url,
                            etag = etag,
                            modified = modified,
                            digest = stamp?.digest ?: "",
                        )
                    }
                    // Any other non-2xx code fails this address, and the loop moves on to the next
                    // one.
                    if (!response.isSuccessful) {
                        throw IllegalStateException("HTTP ${response.code}")
                    }
                    val body = response.body?.string().orEmpty()
                    if (!looksLikePlaylist(body)) {
                        throw IllegalStateException("不是播放列表")
                    }
                    val digest = digest(body)
                    // A 200 whose content hashes to the stored digest still counts as unchanged
                    // and drops the body.
                    val unchanged = stamp != null && stamp.digest == digest
                    return PlaylistFetch(
                        unchanged = unchanged,
                        body = if (unchanged) "" else body,
                        url = url,
                        etag = etag,
                        modified = modified,
                        digest = digest,
                    )
                }
            } catch (e: Exception) {
                lastError = e
            }
        }
        throw lastError ?: IOException("没有可用地址")
    }

    companion object {
        const val USER_AGENT =
            "Mozilla/5.0 (Linux; Android 13) AppleWebKit/537.36 (KHTML, like Gecko) " +
                "Chrome/128.0.0.0 Mobile Safari/537.36"

        fun looksLikePlaylist(body: String): Boolean {
            // HTML markers are checked only within the first 800 lowercased characters, while
            // playlist markers are searched anywhere, ignoring case.
            val head = body.take(800).lowercase()
            if (head.contains("<html") || head.contains("<!doctype")) return false
            return body.contains("#EXTINF", true) || body.contains("#genre#", true)
        }

        fun digest(body: String): String {
            // toByteArray encodes UTF-8; the 32 hash bytes become 64 lowercase hex characters.
            val bytes = MessageDigest.getInstance("SHA-256").digest(body.toByteArray())
            return bytes.joinToString("") { "%02x".format(it) }
        }
    }
}
