/*
 * Holds the category labels, with the three special filters listed before the groups.
 */
package com.zalvavan.iptv.domain

object Categories {
    const val ALL = "全部"
    const val FAVORITE = "收藏"
    const val RECENT = "最近"

    val groups = listOf("央视", "卫视")
    val filters = listOf(ALL, FAVORITE, RECENT) + groups
}
