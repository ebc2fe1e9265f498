package com.zalvavan.iptv.data

// Inserts saved rows that are not present yet; feeds and sources whose parents are missing are skipped.
internal suspend fun IptvRepository.restoreSavedLibrary(saved: SavedLibrary) {
    // Builtin projects are skipped; only the other projects are restored.
    saved.projects.filterNot { it.builtin }.forEach { project ->
        if (projectDao.get(project.id) == null) projectDao.insert(project)
    }
    saved.feeds.forEach { feed ->
        if (feedDao.get(feed.id) == null && projectDao.get(feed.projectId) != null) feedDao.insert(feed)
    }
    saved.channels.forEach { channel ->
        if (channelDao.get(channel.channelKey) == null) channelDao.insert(channel)
    }
    // Checked after the project and channel inserts, so parents restored above count.
    val sources = saved.sources.filter { channelDao.get(it.channelKey) != null && projectDao.get(it.projectId) != null }
    if (sources.isNotEmpty()) sourceDao.insertAll(sources)
    channelDao.deleteWithoutSources()
}
