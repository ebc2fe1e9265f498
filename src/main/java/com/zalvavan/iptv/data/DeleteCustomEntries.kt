/*
 * Deletes the project, then purges channels left without any sources.
 */
package com.zalvavan.iptv.data

suspend fun IptvRepository.deleteCustomEntries(projectId: String) {
    projectDao.delete(projectId)
    channelDao.deleteWithoutSources()
}
