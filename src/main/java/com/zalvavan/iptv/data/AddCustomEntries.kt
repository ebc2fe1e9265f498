/*
 * Saves a user-added playlist as two rows: a project that is enabled and not built in, and one
 * enabled feed holding the given URL.
 */
package com.zalvavan.iptv.data

suspend fun IptvRepository.addCustomEntries(id: String, trimmedName: String, pageUrl: String, trimmedUrl: String) {
    // A blank page URL falls back to the playlist URL for the project link.
    projectDao.insert(
        ProjectEntity(
            id = id,
            name = trimmedName,
            summary = "手动添加的播放列表",
            githubUrl = pageUrl.trim().ifBlank { trimmedUrl },
            builtin = false,
            enabled = true,
            null,
            null,
            0,
            0,
        ),
    )
    // The feed id comes from the project id, so "abc" becomes "abc-feed".
    feedDao.insert(
        FeedEntity(
            id = "$id-feed",
            projectId = id,
            name = "播放列表",
            urls = trimmedUrl,
            enabled = true,
        ),
    )
}
