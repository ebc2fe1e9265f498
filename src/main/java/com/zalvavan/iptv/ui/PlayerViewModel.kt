package com.zalvavan.iptv.ui

import com.zalvavan.iptv.model.PlayableSource

/**
 * Result always lies in 0 until size, so (-1).floorMod(5) is 4; a size of 0 throws.
 */
private fun Int.floorMod(size: Int): Int = ((this % size) + size) % size

/**
 * Order the candidate sources for playback fallback.
 *
 * Failed sources always sort last and the stream URL is the final tie-breaker.
 * Default: preferred id first, then stable ids, then sources that may auto-start,
 * then quality highest first.
 * Low-Data Mode: pinned id first, then sources that may auto-start, then stable ids,
 * then quality lowest first (ranks below 100 count as 150), then the preferred id.
 */
fun orderSources(
    sources: List<PlayableSource>,
    preferredId: String?,
    stableIds: Set<String>,
    lowSpeed: Boolean,
    pinnedId: String? = null,
    canAutoStart: (Int) -> Boolean = { true },
): List<PlayableSource> = sources.sortedWith(
    if (lowSpeed) {
        // Ranks 40 and 120 become 150 and 120, so the 120 source sorts ahead of the 40 one.
        compareBy<PlayableSource> { it.failed }.thenBy { if (pinnedId != null && it.id == pinnedId) 0 else 1 }.thenBy { !canAutoStart(it.qualityRank) }.thenBy { if (stableIds.contains(it.id)) 0 else 1 }.thenBy { if (it.qualityRank < 100) 150 else it.qualityRank }.thenBy { if (it.id == preferredId) 0 else 1 }.thenBy { it.streamUrl }
    } else {
        compareBy<PlayableSource> { it.failed }.thenBy { when { it.id == preferredId -> 0; stableIds.contains(it.id) -> 1; else -> 2 } }.thenBy { !canAutoStart(it.qualityRank) }.thenByDescending { it.qualityRank }.thenBy { it.streamUrl }
    },
)

/**
 * The source a session should play: the selected id if present, else the pinned id
 * when not failed, else (outside Low-Data Mode) the preferred id when not failed and
 * allowed to auto-start, else the first non-failed source that may auto-start, else
 * the first non-failed source, else the first source.
 */
fun pickPlayableSource(
    sources: List<PlayableSource>,
    selectedId: String?,
    preferredId: String?,
    lowSpeed: Boolean = false,
    pinnedId: String? = null,
    canAutoStart: (Int) -> Boolean = { true },
): PlayableSource? {
    // A selected source is returned even when it has failed or may not auto-start.
    sources.firstOrNull { it.id == selectedId }?.let { return it }
    // The pinned source bypasses the auto-start check.
    if (pinnedId != null) sources.firstOrNull { it.id == pinnedId && !it.failed }?.let { return it }
    if (!lowSpeed) {
        sources.firstOrNull { it.id == preferredId && !it.failed && canAutoStart(it.qualityRank) }?.let { return it }
    }
    // Null is returned only when sources is empty.
    return sources.firstOrNull { !it.failed && canAutoStart(it.qualityRank) } ?: sources.firstOrNull { !it.failed } ?: sources.firstOrNull()
}
