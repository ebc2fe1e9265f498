/*
 * Turns a raw playlist channel name into a ChannelIdentity (merge key, display name, category,
 * quality rank and label), or null when the entry should be dropped. identify normalizes
 * full-width characters, filters with accept and reads stream quality from the name and hints. It
 * then tries these in order: numbered CCTV names, named CCTV titles, Chinese "央视N套" aliases,
 * satellite names, and finally a generic punctuation-free key. Quality words are stripped before
 * matching, so "CCTV-1 高清" and "CCTV1 1080P" share the key "cctv1" but keep separate ranks. All
 * shared state is read-only lookup tables.
 */
package com.zalvavan.iptv.domain

import java.util.Locale

object ChannelNormalizer {
    /**
     * Ranks run from 500 for 8K down to 80 for the automatic default, so streams of one channel
     * can be ordered by rank.
     */
    private data class Quality(val rank: Int, val label: String)

    private data class CctvName(val key: String, val display: String)

    private data class NamedCctv(val title: String, val aliases: List<String>)

    /**
     * Groups are the channel number, an optional K, a plus marker and the remainder used for the
     * region. For example "CCTV-5+ 体育赛事" yields 5, plus, and "体育赛事", which regionOf strips to
     * nothing, giving key "cctv5plus".
     */
    private val cctvRegex = Regex(
        "(?i)CCTV\\s*[-_ ]?\\s*(\\d+)\\s*(K)?\\s*(\\+|PLUS)?\\s*(.*)"
    )

    /**
     * regionOf removes these longest first, so "体育赛事" goes as a whole; removing "体育" first would
     * leave "赛事" to be taken as a region.
     */
    private val genericSuffix = listOf(
        "中文国际", "国防军事", "军事农业", "农业农村", "社会与法", "体育赛事",
        "纪录片", "电视剧", "奥林匹克", "综合", "财经", "综艺", "体育", "电影",
        "军事", "纪录", "科教", "戏曲", "新闻", "少儿", "音乐", "农业", "频道"
    )

    /**
     * Maps the Chinese numerals 1 to 17 used by chineseCctvAlias; 17 is also the highest number
     * parseCctv accepts.
     */
    private val chineseNumbers = listOf(
        "十七" to 17,
        "十六" to 16,
        "十五" to 15,
        "十四" to 14,
        "十三" to 13,
        "十二" to 12,
        "十一" to 11,
        "十" to 10,
        "九" to 9,
        "八" to 8,
        "七" to 7,
        "六" to 6,
        "五" to 5,
        "四" to 4,
        "三" to 3,
        "二" to 2,
        "一" to 1
    )

    /**
     * identify returns null when the matched satellite name is exactly one of these.
     */
    val blockedSatellites = setOf("安多卫视", "康巴卫视", "三沙卫视", "陕西农林卫视", "星空卫视")

    /**
     * Titles match on their own, but aliases count only when the name carries a CCTV marker. An
     * empty alias list means only the title itself matches.
     */
    private val namedCctv = listOf(
        NamedCctv("兵器科技", listOf("weapontechnology", "weaponandtechnology")),
        NamedCctv("第一剧场", listOf("thefirsttheater", "firsttheater")),
        NamedCctv("风云剧场", listOf("stormtheater")),
        NamedCctv("风云音乐", listOf("stormmusic")),
        NamedCctv("风云足球", listOf("stormfootball")),
        NamedCctv("高尔夫网球", listOf("golftennis", "golfandtennis")),
        NamedCctv("怀旧剧场", listOf("nostalgiatheater")),
        NamedCctv("女性时尚", listOf("womensfashion")),
        NamedCctv("世界地理", listOf("worldgeography")),
        NamedCctv("央视台球", listOf("billiards", "台球")),
        NamedCctv("电视指南", listOf("tvguide")),
        NamedCctv("文化精品", listOf("cultureofquality")),
        NamedCctv("卫生健康", listOf("health")),
        NamedCctv("发现之旅", emptyList()),
        NamedCctv("老故事", emptyList()),
        NamedCctv("中学生", emptyList()),
        NamedCctv("新科动漫", emptyList())
    )

    fun identify(
        rawName: String,
        groupTitle: String?,
        hints: List<String> = emptyList()
    ): ChannelIdentity? {
        // Widths are normalized before accept, so full-width digits and letters are counted and
        // matched like ASCII.
        val original = normalizeWidth(rawName).trim()
        if (!accept(original, groupTitle)) return null
        val quality = streamQuality(original, hints)

        // The numbered pattern runs on the uncleaned name and the category is fixed to "央视" for
        // every CCTV branch.
        parseCctv(original)?.let {
            return ChannelIdentity(it.key, it.display, "央视", quality.rank, quality.label)
        }
        parseNamedCctv(original)?.let {
            return ChannelIdentity(it.key, it.display, "央视", quality.rank, quality.label)
        }

        // Cleanup drops bracketed quality notes, so "湖南卫视（高清）" becomes "湖南卫视" before the satellite
        // match.
        val cleaned = cleanupName(original)
        chineseCctvAlias(cleaned)?.let {
            return ChannelIdentity(it.key, it.display, "央视", quality.rank, quality.label)
        }
        parseNamedCctv(cleaned)?.let {
            return ChannelIdentity(it.key, it.display, "央视", quality.rank, quality.label)
        }

        // The first match wins and can take up to 8 Han characters before "卫视", so any Han prefix
        // within that span becomes part of the key.
        val satellite = Regex("([\\u4e00-\\u9fff]{2,8})卫视").find(cleaned)?.value
        if (satellite != null) {
            if (satellite in blockedSatellites) return null
            return ChannelIdentity(satellite, satellite, categoryOf(satellite, groupTitle), quality.rank, quality.label)
        }

        if (cleaned.isBlank()) return null
        // Lowercasing and removing spaces, punctuation and symbols makes "BBC News" and "bbc-news"
        // both give "bbcnews".
        val key = cleaned
            .lowercase(Locale.ROOT)
            .replace(Regex("[\\s\\p{P}\\p{S}]+"), "")
        if (key.length < 2) return null
        return ChannelIdentity(key, cleaned, categoryOf(cleaned, groupTitle), quality.rank, quality.label)
    }

    /**
     * isLetter also counts Han characters, so the Han check only matters for names that are not
     * letters at all.
     */
    fun accept(name: String, group: String?): Boolean {
        val trimmed = name.trim()
        if (trimmed.length < 2) return false
        val letters = trimmed.count { it.isLetter() }
        val chinese = trimmed.count { it.code in 0x4e00..0x9fff }
        if (letters < 2 && chinese < 2) return false
        if (Regex("^\\d{4}-\\d{2}-\\d{2}").containsMatchIn(trimmed)) return false
        val adultBlob = "$trimmed ${group.orEmpty()}".lowercase(Locale.ROOT)
        if (listOf("成人", "色情", "情色", "adult", "xxx").any { adultBlob.contains(it) }) return false
        // In groups whose title contains "更新", a name with a four-digit run survives only if it
        // has at least two Han characters.
        if (group.orEmpty().contains("更新") && Regex("\\d{4}").containsMatchIn(trimmed)) {
            return chinese >= 2
        }
        return true
    }

    /**
     * The plain title matches with or without the "cctv" prefix, while aliases need it:
     * "cctvstormfootball" is true, "stormfootball" is false.
     */
    fun isNamedCctvKey(key: String): Boolean {
        val token = compactToken(key).removePrefix("cctv")
        if (namedTitle(token, false) != null || namedTitle(compactToken(key), false) != null) return true
        return compactToken(key).startsWith("cctv") &&
            (namedTitle(token, true) != null || namedTitle(compactToken(key), true) != null)
    }

    /**
     * The CCTV-number K is hidden first, so a hint such as "1080P" overrides it. The K only means
     * 4K when neither the name nor any hint states a quality.
     */
    private fun streamQuality(name: String, hints: List<String>): Quality {
        explicitQuality(stripChannelK(name))?.let { return it }
        hints.forEach { hint -> explicitQuality(hint)?.let { return it } }
        // A CCTV channel number directly followed by K counts as a 4K stream.
        if (name.contains(Regex("(?i)CCTV\\s*[-_ ]?\\s*\\d+\\s*K\\b"))) return Quality(400, "4K")
        return Quality(80, "自动")
    }

    private fun stripChannelK(name: String): String =
        name.replace(Regex("(?i)CCTV\\s*[-_ ]?\\s*\\d+\\s*K\\b"), " ")

    /**
     * Tiers are checked from highest down and the first hit wins, so "1080P 4K" gives 4K. The
     * lookarounds keep "4K" inside "CCTV14K", or "HD" inside "HDR", from matching.
     */
    private fun explicitQuality(text: String): Quality? {
        if (text.isBlank()) return null
        val upper = text.uppercase(Locale.ROOT)
        return when {
            upper.contains("4320") || text.contains(Regex("(?i)(?<![A-Z0-9])8K(?![A-Z0-9])")) -> Quality(500, "8K")
            upper.contains("2160") || upper.contains("UHD") ||
                text.contains(Regex("(?i)(?<![A-Z0-9])4K(?![A-Z0-9])")) -> Quality(400, "4K")
            upper.contains("1080") || upper.contains("FHD") -> Quality(300, "1080P")
            // These Chinese words share rank 300 with 1080P but keep their own label.
            text.contains("超清") || text.contains("蓝光") -> Quality(300, "超清")
            upper.contains("720") -> Quality(200, "720P")
            text.contains("高清") || text.contains(Regex("(?i)(?<![A-Z0-9])HD(?![A-Z0-9])")) ->
                Quality(200, "高清")
            upper.contains("576") || upper.contains("480") || text.contains("标清") ||
                text.contains(Regex("(?i)(?<![A-Z0-9])SD(?![A-Z0-9])")) -> Quality(100, "标清")
            else -> null
        }
    }

    /**
     * "&" becomes "and" before filtering, so "Golf & Tennis" compacts to "golfandtennis", one of
     * the aliases; Han characters count as letters and are kept.
     */
    private fun compactToken(value: String): String =
        value.lowercase(Locale.ROOT)
            .replace("&", "and")
            .filter { it.isLetterOrDigit() }

    /**
     * Titles are compacted before comparing, but aliases are compared as written, so they must
     * already be lowercase and compact.
     */
    private fun namedTitle(token: String, withAliases: Boolean): String? {
        if (token.isEmpty()) return null
        namedCctv.forEach { channel ->
            if (compactToken(channel.title) == token) return channel.title
            if (withAliases && token in channel.aliases) return channel.title
        }
        return null
    }

    /**
     * For example "CCTV-Storm Football" gives raw token "cctvstormfootball" and token
     * "stormfootball". That matches an alias, producing key "cctv风云足球" and display "CCTV-风云足球".
     */
    private fun parseNamedCctv(name: String): CctvName? {
        val stripped = stripQualityWords(name)
        val rawToken = compactToken(stripped)
        if (rawToken.isEmpty()) return null
        val hasCctvMarker = rawToken.startsWith("cctv") || stripped.contains(Regex("(?i)cctv"))
        val token = rawToken.removePrefix("cctv")
        val directTitle = namedTitle(token, false) ?: namedTitle(rawToken, false)
        if (directTitle != null) {
            return CctvName("cctv$directTitle", "CCTV-$directTitle")
        }
        if (!hasCctvMarker) return null
        val aliasTitle = namedTitle(token, true) ?: namedTitle(rawToken, true)
        if (aliasTitle != null) return CctvName("cctv$aliasTitle", "CCTV-$aliasTitle")
        // When no title or alias fits, a marked name whose rest is 2 to 8 Han characters becomes
        // its own CCTV key, such as "CCTV娱乐" giving "cctv娱乐".
        val looksLikeChineseTitle = token.length in 2..8 && token.all { it.code in 0x4e00..0x9fff }
        return if (looksLikeChineseTitle) CctvName("cctv$token", "CCTV-$token") else null
    }

    private fun parseCctv(name: String): CctvName? {
        val match = cctvRegex.find(name) ?: return null
        // Numbers outside 1 to 17 return null, so identify falls through to the other parsers.
        val number = match.groupValues[1].toIntOrNull()?.takeIf { it in 1..17 } ?: return null
        val plus = match.groupValues[3].isNotEmpty()
        val rest = match.groupValues[4]

        // Regional variants (Europe, America, Asia, ...) get a key and label of their own.
        val region = regionOf(rest)
        val key = "cctv$number${if (plus) "plus" else ""}$region"
        val display = buildString {
            append("CCTV-").append(number)
            if (plus) append('+')
            if (region.isNotEmpty()) append(' ').append(regionLabel(region))
        }
        return CctvName(key, display)
    }

    /**
     * Known regions map to fixed words. Any other leftover is lowercased into the key, so "CCTV-1
     * 北京" gives key "cctv1北京" and display "CCTV-1 北京".
     */
    private fun regionOf(rest: String): String {
        var region = stripQualityWords(rest)
        genericSuffix.sortedByDescending { it.length }.forEach { region = region.replace(it, "") }
        return region.replace(Regex("[\\s\\-_|·,，。/]+"), "").let {
            when {
                it.contains("欧洲") || it.contains("Europe", true) -> "europe"
                it.contains("美洲") || it.contains("America", true) -> "america"
                it.contains("亚洲") || it.contains("Asia", true) -> "asia"
                it.isEmpty() -> ""
                else -> it.lowercase(Locale.ROOT)
            }
        }
    }

    private fun regionLabel(region: String): String = when (region) {
        "europe" -> "欧洲"
        "america" -> "美洲"
        "asia" -> "亚洲"
        else -> region
    }

    /**
     * Spaces are removed first, then Chinese numerals, then one or two Arabic digits within 1 to
     * 17 are tried. "央视新闻", with or without "频道", maps to CCTV-13.
     */
    private fun chineseCctvAlias(cleaned: String): CctvName? {
        val compact = cleaned.replace(" ", "")
        chineseNumbers.forEach { (label, number) ->
            if (
                compact.contains("央视${label}套") ||
                compact.contains("中央${label}套")
            ) {
                return CctvName("cctv$number", "CCTV-$number")
            }
        }
        Regex("(?:央视|中央)(\\d{1,2})套").find(compact)?.let {
            val number = it.groupValues[1].toInt()
            if (number in 1..17) return CctvName("cctv$number", "CCTV-$number")
        }
        if (compact.replace("频道", "") == "央视新闻") {
            return CctvName("cctv13", "CCTV-13")
        }
        return null
    }

    /**
     * After quality words are removed, leftover separators at either end are trimmed, so "CCTV-1 -
     * 高清" ends as "CCTV-1".
     */
    private fun cleanupName(name: String): String {
        return stripQualityWords(name)
            .replace(Regex("\\s+"), " ")
            .trim(' ', '-', '|', '·', '_')
    }

    /**
     * Bracketed groups of up to 16 characters vanish only if they hold a quality word, so "(高清)"
     * goes but "(备用)" stays. Bare quality tokens are then replaced by spaces.
     */
    private fun stripQualityWords(name: String): String {
        var value = name
            .replace(Regex("[（(\\[【][^）)\\]】]{0,16}[）)\\]】]")) { match ->
                if (explicitQuality(match.value) != null) "" else match.value
            }
            .replace(Regex("(?i)(?<![A-Z0-9])(8K|4K|2160P|1080P|720P|576P|480P|2160|1080|720|FHD|UHD|HDR|HEVC)(?![A-Z0-9])"), " ")
            .replace(Regex("(超清|高清版|高清|标清版|标清|流畅|蓝光|原画)"), " ")
        value = value.replace(Regex("\\s+"), " ").trim()
        return value
    }

    /**
     * Order decides the result: Hong Kong, Macau and Taiwan keywords are checked against name and
     * group first, so "凤凰卫视" is "港澳台", not "卫视". Name checks beat group checks, and the last
     * fallback is Han text as "地方" or Latin letters as "国际".
     */
    private fun categoryOf(name: String, group: String?): String {
        // Other-symbol, modifier-symbol and unassigned characters are removed from the group
        // before matching.
        val sourceGroup = stripSymbols(group.orEmpty())
        val text = name + sourceGroup
        return when {
            listOf("凤凰", "翡翠", "香港", "澳门", "台湾", "TVB")
                .any { text.contains(it, true) } -> "港澳台"
            name.contains(Regex("(?i)CCTV|CGTN")) || name.contains("央视") -> "央视"
            name.contains("卫视") -> "卫视"
            sourceGroup.contains("央视") -> "央视"
            sourceGroup.contains("卫视") -> "卫视"
            listOf("港澳", "港台", "台湾", "香港", "澳门").any { sourceGroup.contains(it) } -> "港澳台"
            listOf("国际", "海外", "国外").any { sourceGroup.contains(it) } -> "国际"
            listOf("地方", "省级", "城市").any { sourceGroup.contains(it) } -> "地方"
            name.any { it.code in 0x4e00..0x9fff } -> "地方"
            name.any { it.isLetter() } -> "国际"
            else -> "其他"
        }
    }

    private fun stripSymbols(value: String): String =
        value.replace(Regex("[\\p{So}\\p{Sk}\\p{Cn}]+"), "").trim()

    /**
     * Full-width digits are shifted by their code offset, so '５' becomes '5'. Full-width plus,
     * minus, em dash and ideographic space map to ASCII so the ASCII regexes match them.
     */
    private fun normalizeWidth(value: String): String = buildString {
        value.forEach { ch ->
            append(
                when (ch) {
                    in '０'..'９' -> ('0'.code + (ch.code - '０'.code)).toChar()
                    '＋' -> '+'
                    '－', '—' -> '-'
                    '　' -> ' '
                    else -> ch
                }
            )
        }
    }
}
