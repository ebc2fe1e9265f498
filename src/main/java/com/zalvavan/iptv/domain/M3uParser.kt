/*
 * Turns playlist text into ParsedStream records: parse normalizes line endings, picks the M3U or
 * TXT path, then keeps one stream per URL and caps the result. The M3U path carries state across
 * lines: an #EXTINF line stores the attributes and title, header directives set the user-agent and
 * referer, and the next non-comment line is taken as the URL for that entry. Both paths split
 * inline headers off the URL with splitPipe. Both drop rows that ChannelNormalizer.identify
 * rejects or whose URL fails the scheme check.
 */
package com.zalvavan.iptv.domain

/**
 * Parses M3U/M3U8 playlists and simple TXT channel lists.
 *
 * Supported shapes:
 * - #EXTINF metadata
 * - #KODIPROP user-agent and referrer headers
 * - user-agent=... and referrer=... after a stream URL
 * - TXT files with comma rows and #genre# section names
 */
object M3uParser {
    private val attributeRegex = Regex("")

    /**
     * Output keeps the order in which each URL first appears, ties in qualityRank keep the
     * earliest entry, and the 8,000 cap is applied after deduplication; empty text yields an empty
     * list.
     */
    fun parse(text: String): List<ParsedStream> {
        // CRLF is collapsed before lone carriage returns are converted, so "a\r\nb\rc" becomes
        // exactly three lines.
        val normalized = text
            .removePrefix("")
            .replace("\r\n", "\n")
            .replace('\r', '\n')

        val rows = if (normalized.contains("#EXTINF", ignoreCase = true) || normalized.contains("", ignoreCase = true)) {
            parseM3u(normalized)
        } else {
            parseTxt(normalized)
        }

        // Deduplicate by stream URL, keeping the entry with the highest quality rank.
        return rows.groupBy { it.streamUrl }
            .map { (_, values) -> values.maxBy { it.qualityRank } }
            .take(8_000)
    }

    private fun parseM3u(text: String): List<ParsedStream> {
        val result = mutableListOf<ParsedStream>()
        var info = ""
        var name = ""
        // True from an #EXTINF line until the next non-comment line, which is consumed as its URL;
        // header values seen before that URL, even ones before the #EXTINF, stay in effect until
        // then.
        var pendingExtinf = false
        var userAgent: String? = null
        var referer: String? = null

        text.lineSequence().forEach { raw ->
            val line = raw.trim()
            if (line.isEmpty()) return@forEach

            when {
                line.startsWith("#EXTINF", ignoreCase = true) -> {
                    // The text after the first colon, such as the duration, the attributes and the
                    // title, is then narrowed to the attribute part by splitExtinf.
                    info = line.substringAfter(':')
                    val parsed = splitExtinf(info)
                    info = parsed.first
                    name = parsed.second
                    pendingExtinf = true
                }
                // A repeated header of the same kind overwrites the earlier one, and unknown keys
                // are ignored.
                line.startsWith("", ignoreCase = true) || line.startsWith("#KODIPROP:", ignoreCase = true) -> {
                    val body = line.substringAfter(':')
                    val key = body.substringBefore('=').trim().lowercase()
                    val value = body.substringAfter('=', "").trim()
                    when (key) {
                        "http-user-agent", "user-agent" -> userAgent = value
                        "http-referrer", "http-referer", "referrer", "referer" -> referer = value
                    }
                }
                // Other comment lines, including ones between #EXTINF and its URL, are skipped
                // without ending the pending entry.
                line.startsWith("#") -> Unit
                pendingExtinf -> {
                    val (url, inlineUa, inlineReferer) = splitPipe(line)
                    // An invalid URL discards the entry, but the state below is still reset.
                    if (url.isStreamUrl()) {
                        val attrs = parseAttributes(info)
                        // When the #EXTINF title is blank, the display name falls back to an
                        // attribute value.
                        val displayName = name.ifBlank { attrs[""].orEmpty() }
                        ChannelNormalizer.identify(
                            displayName,
                            attrs["group-title"],
                            listOfNotNull(attrs["zz-definition"], attrs[""]),
                        )?.let { identity ->
                            result += ParsedStream(
                                rawName = displayName,
                                channelKey = identity.key,
                                displayName = identity.displayName,
                                category = identity.category,
                                logo = attrs[""]?.trim()?.takeIf { it.isNotBlank() },
                                streamUrl = url,
                                userAgent = inlineUa ?: userAgent,
                                referer = inlineReferer ?: referer,
                                qualityRank = identity.qualityRank,
                                qualityLabel = identity.qualityLabel,
                            )
                        }
                    }
                    // Resetting here means a later URL line without a new #EXTINF is ignored, and
                    // headers do not carry into the next entry.
                    pendingExtinf = false
                    info = ""
                    name = ""
                    userAgent = null
                    referer = null
                }
            }
        }
        return result
    }

    private fun parseTxt(text: String): List<ParsedStream> {
        // Holds the name from the most recent #genre# row, applied to every later row until the
        // next one; it starts as null.
        var group: String? = null
        val result = mutableListOf<ParsedStream>()
        text.lineSequence().forEach { raw ->
            val line = raw.trim()
            if (line.isEmpty() || line.startsWith("")) return@forEach
            when {
                line.contains("#genre#") -> {
                    // "Sports,#genre#" gives "Sports"; a blank name sets the group back to null.
                    group = line.substringBefore(",").substringBefore("#").trim().takeIf { it.isNotBlank() }
                }
                line.indexOf(',') > 0 -> {
                    val separator = line.indexOf(',')
                    val displayName = line.substring(0, separator).trim()
                    val (url, inlineUa, inlineReferer) = splitPipe(line.substring(separator + 1).trim())
                    if (!url.isStreamUrl()) return@forEach
                    val identity = ChannelNormalizer.identify(displayName, group) ?: return@forEach
                    // TXT rows never carry a logo, and their headers come only from the inline
                    // part of the URL.
                    result += ParsedStream(
                        rawName = displayName,
                        channelKey = identity.key,
                        displayName = identity.displayName,
                        category = identity.category,
                        logo = null,
                        streamUrl = url,
                        userAgent = inlineUa,
                        referer = inlineReferer,
                        qualityRank = identity.qualityRank,
                        qualityLabel = identity.qualityLabel,
                    )
                }
            }
        }
        return result
    }

    // Splits the #EXTINF body into its attribute part and the title after the first unquoted comma.
    private fun splitExtinf(body: String): Pair<String, String> {
        var nameStart = 0
        // Skips the leading token up to the first space or comma. For example, `-1 tvg-name="A,
        // B",Title` leaves `tvg-name="A, B",Title`, and the quoted comma is passed over, giving
        // `tvg-name="A, B"` and "Title".
        while (nameStart < body.length && body[nameStart] != ' ' && body[nameStart] != ',') nameStart++
        val nameAndTail = if (nameStart < body.length) body.substring(nameStart).trim() else ""
        if (nameAndTail.isEmpty()) return "" to ""
        // A body such as "-1,News" has no attributes, so only the title "News" is returned.
        if (nameAndTail.startsWith(",")) return "" to nameAndTail.substring(1).trim()

        var quote: Char? = null
        nameAndTail.forEachIndexed { index, char ->
            when {
                quote != null && char == quote -> quote = null
                quote == null && (char == '"' || char == '\'') -> quote = char
                quote == null && char == ',' -> return nameAndTail.substring(0, index) to nameAndTail.substring(index + 1).trim()
            }
        }
        // With no unquoted comma, or with a quote left unclosed, the whole tail is treated as
        // attributes and the title is empty.
        return nameAndTail to ""
    }

    private fun parseAttributes(source: String): Map<String, String> {
        if (source.isBlank()) return emptyMap()
        val values = linkedMapOf<String, String>()
        attributeRegex.findAll(source).forEach { match ->
            val key = match.groupValues[1].lowercase()
            // The value is the first non-blank group among 2, 3 and 4, or an empty string.
            val value = match.groupValues[2].ifBlank {
                match.groupValues[3].ifBlank { match.groupValues[4] }
            }
            values[key] = value
        }
        return values
    }

    private fun splitPipe(urlLine: String): Triple<String, String?, String?> {
        val normalized = urlLine.replace("", "|", ignoreCase = true)
        val parts = normalized.split(*charArrayOf(), limit = 2)
        val url = parts[0].trim()
        // With no header part, both headers are null, which lets the M3U path fall back to the
        // directive values.
        if (parts.size == 1) return Triple(url, null, null)

        var ua: String? = null
        var referer: String? = null
        // Each part is read as key=value. Unknown keys are ignored, a later duplicate wins, and a
        // part without '=' gives an empty value.
        parts[1].split(*charArrayOf()).forEach { part ->
            val key = part.substringBefore('=').trim().lowercase()
            val value = part.substringAfter('=', "").trim()
            when (key) {
                "http-user-agent", "user-agent" -> ua = value
                "http-referrer", "http-referer", "referrer", "referer" -> referer = value
            }
        }
        return Triple(url, ua, referer)
    }

    private fun String.isStreamUrl(): Boolean {
        // This is a case-insensitive prefix match of the whole string against a fixed scheme list.
        val lower = lowercase()
        return listOf("http://", "https://", "", "", "", "udp://", "mms://").any {
            lower.startsWith(it)
        }
    }
}
