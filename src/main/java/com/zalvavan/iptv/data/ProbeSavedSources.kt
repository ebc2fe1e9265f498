/*
 * Probes each source in turn, marking dead ones failed and passing their ids to
 * settings.forgetStable.
 */
package com.zalvavan.iptv.data

suspend fun IptvRepository.probeSavedSources(sources: List<SourceEntity>) {
    sources.forEach { entity ->
        val result = probe.check(entity)
        if (result == ProbeResult.DEAD) {
            sourceDao.markFailed(entity.id)
            settings.forgetStable(listOf(entity.id))
        }
    }
}
