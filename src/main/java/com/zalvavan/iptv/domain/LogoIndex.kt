/*
 * Builds a map from a normalized channel identity key to a logo URL by scanning two JSON texts
 * with plain string searches rather than a parser, and separately derives two CCTV mirror logo
 * URLs from a key. build runs in three passes: collect names and the .cn flag per channel id, keep
 * the highest-scoring logo per channel id, then key each name through ChannelNormalizer. The small
 * readers below share no state; each works on one object slice produced by objects.
 */
package com.zalvavan.iptv.domain

/**
 * 与 iptv-org/database 交叉：频道名 → 真实台标图片 URL。
 *
 * - channels：识别频道身份（归一化键），id 以 .cn 结尾的视为国内来源；
 * - logos：同一频道常有多张台标，按质量优先挑选。
 */
object LogoIndex {

    /**
     * 从频道身份 key 推导 CCTV 镜像台标地址，推不出/非 CCTV 返回空。
     * 镜像优先 jsDelivr，GitHub Raw 作回退。
     */
    fun mirrors(channelKey: String): List<String> {
        // The key must match in full, lowercase; "cctv5plus" gives CCTV5+.png, while an "asia"
        // suffix matches but adds nothing, so "cctv4asia" gives CCTV4.png.
        val m = Regex("""^cctv(\d{1,2})(k)?(plus)?(europe|america|asia)?$""").find(channelKey)
            ?: return emptyList()
        val file = buildString {
            append("CCTV").append(m.groupValues[1])
            if (m.groupValues[2].isNotEmpty()) append("K")
            if (m.groupValues[3].isNotEmpty()) append("+")
            when (m.groupValues[4]) {
                "europe" -> append("oz")
                "america" -> append("mz")
            }
            append(".png")
        }
        // For example, CCTV5+.png becomes CCTV5%2B.png in both URLs.
        val enc = file.replace("+", "%2B")
        return listOf(
            "https://cdn.jsdelivr.net/gh/tvlogo-owner/IPTV@main/TVlogo/CCTV/$enc",
            "https://raw.githubusercontent.com/tvlogo-owner/IPTV/main/TVlogo/CCTV/$enc"
        )
    }

    private data class ScoredLogo(val url: String, val score: Int)

    fun build(channelsJson: String, logosJson: String): Map<String, String> {
        // 第一步：从 channels 取出每个频道 id 对应的名字（含别名）
        val idNames = LinkedHashMap<String, List<String>>()
        val idCn = LinkedHashMap<String, Boolean>()
        for (obj in objects(channelsJson, "{\"id\":")) {
            // A "closed" value of JSON null reads as absent here, so only a quoted closed value
            // drops the channel.
            if (jsonBool(obj, "is_nsfw") || jsonString(obj, "closed") != null) continue
            val id = jsonString(obj, "id") ?: continue
            val names = mutableListOf<String>()
            jsonString(obj, "name")?.let { names.add(it) }
            names.addAll(jsonStrings(obj, "alt_names"))
            // A repeated id replaces its names but keeps its first position in iteration order.
            idNames[id] = names
            idCn[id] = id.endsWith(".cn")
        }

        // 第二步：遍历 logos，按 channel id 挑出最优台标（分数高者优先，国内台偏好在合并阶段处理）
        val best = HashMap<String, ScoredLogo>()
        for (obj in objects(logosJson, "{\"channel\":")) {
            val channelId = jsonString(obj, "channel") ?: continue
            val url = jsonString(obj, "url") ?: continue
            // Example: an in-use PNG of width 512 scores 300 + 1000 + 51 = 1351.
            val score = logoScore(jsonString(obj, "format").orEmpty(), jsonBool(obj, "in_use"), jsonInt(obj, "width"))
            if (score < 0 || url.isBlank()) continue
            val cur = best[channelId]
            // The comparison is strict, so on equal scores the first logo seen for that channel is
            // kept.
            if (cur == null || score > cur.score) best[channelId] = ScoredLogo(url, score)
        }

        // 第三步：以频道身份（归一化后的键）为键建索引；同一身份若多个台标 id，优先国内（.cn）的台标
        val index = LinkedHashMap<String, String>()
        val indexCn = HashMap<String, Boolean>()
        for ((id, names) in idNames) {
            val logo = best[id] ?: continue
            val url = logo.url
            val isCn = idCn[id] == true
            for (n in names) {
                val key = ChannelNormalizer.identify(n, null)?.key ?: continue
                // A name with no identity key is skipped; otherwise the key's first URL stays
                // unless a .cn id arrives while the stored one is not .cn, and a later .cn never
                // replaces an earlier .cn.
                val curIsCn = indexCn[key] == true
                // 覆盖条件：之前没有 / 之前不是国内台但这个是 → 改用这个
                if (!index.containsKey(key) || (isCn && !curIsCn)) {
                    index[key] = url
                    indexCn[key] = isCn
                }
            }
        }
        return index
    }

    /** 给一张台标打分：PNG 优先、在用优先、分辨率越高越好（封顶）。-1=排除（如 SVG） */
    private fun logoScore(format: String, inUse: Boolean, width: Int): Int {
        var s = when (format.uppercase()) {
            "PNG" -> 300
            "WEBP" -> 250
            "JPG", "JPEG" -> 200
            "GIF" -> 50
            "SVG" -> return -1  // 排除
            else -> 10
        }
        if (inUse) s += 1000
        // 分辨率加分（/10：256px≈+25；1000px 以上封顶 +100，不盖过 in_use 的 +1000）
        s += width.coerceIn(0, 1000) / 10
        return s
    }

    // ---- 轻量解析（不构建 DOM）----

    /** 拆出所有对象文本：每段从 marker 开头，到下一个 marker 前结束 */
    private fun objects(json: String, marker: String) = sequence {
        var i = 0
        while (i < json.length) {
            val start = json.indexOf(marker, i)
            if (start < 0) break
            // Each slice runs to the next marker or the end of the text, so the markers must
            // appear exactly as written, with no space after the brace or colon.
            val next = json.indexOf(marker, start + marker.length).let { if (it < 0) json.length else it }
            yield(json.substring(start, next))
            // The search resumes just past this marker, so the next hit begins the following
            // slice.
            i = start + marker.length
        }
    }

    private fun jsonString(obj: String, name: String): String? {
        val key = "\"$name\":"
        // Only the first occurrence of the key in the slice is read.
        val k = obj.indexOf(key)
        if (k < 0) return null
        var p = k + key.length
        while (p < obj.length && obj[p].isWhitespace()) p++
        if (p >= obj.length || obj[p] != '"') return null   // null 字面量 → 视为无
        return readString(obj, p).first
    }

    private fun jsonStrings(obj: String, name: String): List<String> {
        val key = "\"$name\":"
        val k = obj.indexOf(key)
        if (k < 0) return emptyList()
        // The array is taken up to the first ']' after its '['.
        val start = obj.indexOf('[', k); if (start < 0) return emptyList()
        val end = obj.indexOf(']', start + 1); if (end < 0) return emptyList()
        val arr = obj.substring(start, end + 1)
        val out = mutableListOf<String>()
        var i = 0
        while (i < arr.length) {
            val f = arr.indexOf('"', i); if (f < 0) break
            // Each quoted element is read with escapes resolved and scanning continues after its
            // closing quote.
            val (s, np) = readString(arr, f)
            out.add(s); i = np
        }
        return out
    }

    private fun jsonBool(obj: String, name: String): Boolean {
        val key = "\"$name\":"
        val k = obj.indexOf(key)
        if (k < 0) return false
        var q = k + key.length
        while (q < obj.length && obj[q].isWhitespace()) q++
        return obj.regionMatches(q, "true", 0, 4)
    }

    private fun jsonInt(obj: String, name: String): Int {
        val key = "\"$name\":"
        val k = obj.indexOf(key)
        if (k < 0) return 0
        var p = k + key.length
        while (p < obj.length && obj[p].isWhitespace()) p++
        val s = p
        // Only digits and '-' are taken, so 12.5 reads as 12 and a non-numeric value gives 0.
        while (p < obj.length && (obj[p].isDigit() || obj[p] == '-')) p++
        return obj.substring(s, p).toIntOrNull() ?: 0
    }

    /** 从 text[quote] 的 '"' 起读 JSON 字符串，返回 (内容, 结束引号后的下标) */
    private fun readString(text: String, quote: Int): Pair<String, Int> {
        val sb = StringBuilder()
        var i = quote + 1
        while (i < text.length) {
            when (val c = text[i]) {
                '\\' -> if (i + 1 < text.length) {
                    val n = text[i + 1]
                    if (n == 'u' && i + 5 < text.length) {
                        sb.append(text.substring(i + 2, i + 6).toIntOrNull(16)?.toChar() ?: '?')
                        i += 6; continue
                    }
                    // Apart from \n, the escaped character is appended as itself, so \" gives a
                    // quote and \\ a backslash.
                    sb.append(when (n) { 'n' -> '\n'; else -> n })
                    i += 2; continue
                } else sb.append(c)
                '"' -> return sb.toString() to (i + 1)
                else -> sb.append(c)
            }
            i++
        }
        // With no closing quote, the content runs to the end of the text and the index equals its
        // length.
        return sb.toString() to i
    }
}
