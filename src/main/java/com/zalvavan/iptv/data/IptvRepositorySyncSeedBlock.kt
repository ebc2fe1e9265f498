/*
 * Brings the project and feed tables in line with DefaultSources, and refreshProject and
 * refreshAll call it through syncSeed inside one transaction. Retired built-in projects are
 * deleted first, then each seed project is inserted or has its text fields refreshed, and its
 * feeds are inserted or updated.
 */
package com.zalvavan.iptv.data

/**
 * 把默认项目/链接同步进数据库：
 *  - 已存在的默认项目：刷新名称/描述/仓库地址
 *  - 新增的默认项目：插入
 *  - 默认开源源列表里已删除的内置项目：清除
 * 自定义项目不受影响；项目与默认链接的开关状态保留。
 */
internal suspend fun IptvRepository.syncSeedBlock() {
    val seeds = DefaultSources.projects
    val seedIds = seeds.map { it.id }.toSet()

    // 默认开源源列表里已经删除的内置项目：清除；有删除时再清理空频道。
    val retired = projectDao.all().filter { it.builtin && it.id !in seedIds }
    retired.forEach { stale ->
        projectDao.delete(stale.id)
    }
    if (retired.isNotEmpty()) channelDao.deleteWithoutSources()

    seeds.forEach { seed ->
        val existing = projectDao.get(seed.id)
        if (existing == null) {
            projectDao.insert(
                ProjectEntity(seed.id, seed.name, seed.summary, seed.githubUrl, true, true, null, null, 0, 0)
            )
        } else {
            projectDao.update(
                existing.copy(name = seed.name, summary = seed.summary, githubUrl = seed.githubUrl)
            )
        }
        seed.feeds.forEach { feed ->
            val joined = feed.urls.joinToString("\n")
            val existingFeed = feedDao.get(feed.id)
            if (existingFeed == null)
                feedDao.insert(FeedEntity(feed.id, seed.id, feed.name, joined, feed.enabled))
            else if (existingFeed.urls != joined || existingFeed.name != feed.name)
                feedDao.update(existingFeed.copy(name = feed.name, urls = joined))
        }
    }
}
