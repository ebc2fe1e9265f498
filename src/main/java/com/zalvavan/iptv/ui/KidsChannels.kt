/*
 * Flags kids channels by a category marker or by a case-insensitive name pattern.
 */
package com.zalvavan.iptv.ui

object KidsChannels {
    private val pattern = Regex("少儿|卡通|动画|幼儿|儿童|kids|cartoon|children", RegexOption.IGNORE_CASE)
    fun matches(name: String, category: String): Boolean =
        category.contains("少儿") || pattern.containsMatchIn(name)
}
