/*
 * Seed data for one built-in project with one feed. The feed lists four URLs that all end in the
 * same playlist path. PROJECT_ID is both the seed project's id and a constant other code can refer
 * to. liveCategories holds two category names that can be matched against CatalogEntity.category.
 */
package com.zalvavan.iptv.data

object DefaultSources {
    val projects: List<SeedProject> = listOf(
        SeedProject(
            id = PROJECT_ID,
            name = "TVIP",
            summary = "央视与卫视频道。每天对照公开订阅差量更新播放地址。",
            githubUrl = "https://github.com/sample-owner/TVIP",
            feeds = listOf(
                SeedFeed(
                    id = "tvip-channels",
                    name = "央视卫视",
                    urls = listOf(
                        "https://gh-proxy.com/https://raw.githubusercontent.com/sample-owner/TVIP/main/channels.m3u",
                        "https://github.com/sample-owner/TVIP/raw/main/channels.m3u",
                        "https://cdn.jsdelivr.net/gh/sample-owner/TVIP@main/channels.m3u",
                        "https://raw.githubusercontent.com/sample-owner/TVIP/main/channels.m3u"
                    )
                )
            )
        )
    )
    /** The seeded project's id. */
    const val PROJECT_ID = "tvip"
    /**
     * SQL IN compares strings exactly, so these names only match catalog categories stored with
     * identical characters.
     */
    val liveCategories = setOf(
        "央视",
        "卫视"
    )
}
