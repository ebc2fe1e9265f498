/*
 * Builds a comparator that reads category, key and name through accessor lambdas, so it can sort
 * any item type. Each tier is used only when the one before it ties: category position, then CCTV
 * rank from the key, then a Chinese-locale collation of names.
 */
package com.zalvavan.iptv.domain

import java.text.Collator
import java.util.Locale

/**
 * Channel list ordering: 央视 → 卫视 → 其它, CCTV by number (5+ right after 5), then a
 * Collator name sort.
 */
object ChannelSort {
    /**
     * Each thread gets its own Collator instance instead of sharing one.
     */
    private val collator = object : ThreadLocal<Collator>() {
        override fun initialValue(): Collator = Collator.getInstance(Locale.CHINA)
    }
    private val categoryOrder = Categories.groups
    private val cctvKey = Regex("""cctv(\d+)(plus|asia|europe|america|k)?""")

    fun <T> comparator(
        category: (T) -> String,
        key: (T) -> String,
        name: (T) -> String,
    ): Comparator<T> = Comparator { a, b ->
        orderOf(category(a)).compareTo(orderOf(category(b))).takeIf { it != 0 }
            ?: run {
                val ao = cctvOrder(key(a))
                val bo = cctvOrder(key(b))
                when {
                    ao == null && bo == null -> 0
                    // A key with a CCTV rank sorts before one without; two unranked keys fall
                    // through to the name comparison.
                    ao == null -> 1
                    bo == null -> -1
                    else -> ao.compareTo(bo)
                }
            }.takeIf { it != 0 }
            ?: (collator.get() ?: Collator.getInstance(Locale.CHINA)).compare(name(a), name(b))
    }

    /**
     * Unlisted categories get 99, which places them after 央视 (0) and 卫视 (1).
     */
    private fun orderOf(category: String): Int =
        categoryOrder.indexOf(category).let { if (it < 0) 99 else it }

    /** CCTV number times ten plus a suffix tier: none, plus, k, asia, europe, america. */
    private fun cctvOrder(key: String): Int? {
        val match = cctvKey.find(key) ?: return null
        val number = match.groupValues[1].toIntOrNull() ?: return null
        val tier = when (match.groupValues[2]) {
            "" -> 0
            "plus" -> 1
            "k" -> 2
            "asia" -> 3
            "europe" -> 4
            "america" -> 5
            else -> 6
        }
        // For example, cctv5 gives 50, cctv5plus 51 and cctv6 60, so 5+ lands between 5 and 6.
        return number * 10 + tier
    }
}
