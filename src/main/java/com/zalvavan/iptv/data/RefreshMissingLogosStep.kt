/*
 * Exposes the repository's refreshMissingLogos call as a suspending step function.
 */
package com.zalvavan.iptv.data

import kotlinx.coroutines.CoroutineScope

internal suspend fun IptvRepository.refreshMissingLogosStep(scope: CoroutineScope) {
    refreshMissingLogos()
}
