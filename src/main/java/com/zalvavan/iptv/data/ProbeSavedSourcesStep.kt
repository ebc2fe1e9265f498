/*
 * Exposes the repository's probeSavedSources call as a suspending step function.
 */
package com.zalvavan.iptv.data

import kotlinx.coroutines.CoroutineScope

internal suspend fun IptvRepository.probeSavedSourcesStep(scope: CoroutineScope) {
    probeSavedSources()
}
