package com.zalvavan.iptv.player

/**
 * Scores sources by how long they played and how often they stalled. A source
 * is complete once it was abandoned, adopted as smooth, or reached [STALLS]
 * stalls.
 */
class LowSpeedProbe {

    private val resumeAt = HashMap<String, Long>()
    private val playedMs = HashMap<String, Long>()
    private val stalls = HashMap<String, MutableList<Long>>()
    private val abandoned = HashSet<String>()
    private val adopted = HashSet<String>()
    private val skipped = HashSet<String>()

    fun clear() {
        resumeAt.clear()
        playedMs.clear()
        stalls.clear()
        abandoned.clear()
        adopted.clear()
        skipped.clear()
    }

    /** Starts the clock. Idempotent: the first entry wins. */
    fun begin(sourceId: String, nowMs: Long) {
        if (sourceId !in resumeAt) resumeAt[sourceId] = nowMs
    }

    /** Drops everything recorded for the source. */
    fun forget(sourceId: String) {
        resumeAt.remove(sourceId)
        playedMs.remove(sourceId)
        stalls.remove(sourceId)
        abandoned.remove(sourceId)
        adopted.remove(sourceId)
        skipped.remove(sourceId)
    }

    /** Leave a source out of the walk without scoring it. */
    fun skip(sourceId: String) {
        skipped += sourceId
    }

    /**
     * A buffering stall. `true` once the source has reached [STALLS] stalls.
     * Skipped or already complete sources are not recorded.
     */
    fun record(sourceId: String, stallMs: Long, nowMs: Long): Boolean {
        if (sourceId in skipped || isComplete(sourceId)) return false
        // A first stall with no earlier `begin` sets the clock to now, so no play time accrues for
        // it.
        begin(sourceId, nowMs)
        val duration = stallMs.coerceAtLeast(0L)
        // Play time accrues only up to the stall's start, so stall time never counts as played.
        // Resumed at 10_000 with a 2_000 ms stall reported at 15_000 adds 3_000 ms.
        accrue(sourceId, nowMs - duration)
        stalls.getOrPut(sourceId) { mutableListOf() } += duration
        resumeAt[sourceId] = nowMs
        return (stalls[sourceId]?.size ?: 0) >= STALLS
    }

    /**
     * The source was given up on. The pending stall is still recorded unless
     * the source is skipped or complete.
     */
    fun abandon(sourceId: String, stallMs: Long, nowMs: Long) {
        // The pending stall is counted first, so it adds to stalls and play time before the source
        // is marked abandoned.
        if (sourceId !in skipped && !isComplete(sourceId)) record(sourceId, stallMs, nowMs)
        abandoned += sourceId
    }

    /**
     * Adopts the source once it has played for [SMOOTH_MS] since its last
     * resume, returning its verdict; `null` otherwise.
     */
    fun adoptIfSmooth(sourceId: String, nowMs: Long): Verdict? {
        val resume = resumeAt[sourceId] ?: return null
        if (sourceId in skipped || isComplete(sourceId)) return null
        // Measured from the last resume, so every recorded stall restarts the 60 s window.
        if (nowMs - resume < SMOOTH_MS) return null
        accrue(sourceId, nowMs)
        adopted += sourceId
        return Verdict(sourceId, played(sourceId), cacheFor(sourceId))
    }

    fun isComplete(sourceId: String): Boolean =
        sourceId in abandoned || sourceId in adopted ||
            (stalls[sourceId]?.size ?: 0) >= STALLS

    /** `true` when the list is non-empty and every source is complete or skipped. */
    fun settled(sourceIds: List<String>): Boolean =
        sourceIds.isNotEmpty() && sourceIds.all { isComplete(it) || it in skipped }

    fun played(sourceId: String): Long = playedMs[sourceId] ?: 0L

    fun cacheFor(sourceId: String): Int =
        (stalls[sourceId]?.maxOrNull() ?: MIN_CACHE_MS).coerceIn(MIN_CACHE_MS, MAX_CACHE_MS).toInt()

    fun best(sourceIds: List<String>): Verdict? {
        if (!settled(sourceIds)) return null
        // Skipped sources are left out of the ranking; if every source was skipped, there is no
        // winner.
        val scored = sourceIds.filter { isComplete(it) }
        if (scored.isEmpty()) return null
        val winner = scored.reduce { a, b -> prefer(a, b, sourceIds) }
        return Verdict(winner, played(winner), cacheFor(winner))
    }

    // Longer play time wins, then fewer stalls, then the earlier position in the list.
    private fun prefer(a: String, b: String, order: List<String>): String {
        val byPlayed = played(b) - played(a)
        val byStalls = stallCount(a) - stallCount(b)
        return when {
            byPlayed > 0 -> b
            byPlayed < 0 -> a
            byStalls > 0 -> b
            byStalls < 0 -> a
            // Equal play time and stall count fall back to list order, so the result does not
            // depend on the order of `reduce`.
            order.indexOf(b) < order.indexOf(a) -> b
            else -> a
        }
    }

    private fun accrue(sourceId: String, untilMs: Long) {
        val from = resumeAt[sourceId] ?: untilMs
        // Spans that end at or before the resume point add nothing, which keeps played time from
        // going negative.
        if (untilMs > from) playedMs[sourceId] = (playedMs[sourceId] ?: 0L) + untilMs - from
        resumeAt[sourceId] = untilMs
    }

    private fun stallCount(sourceId: String): Int = stalls[sourceId]?.size ?: 0

    data class Verdict(val sourceId: String, val playedMs: Long, val cacheMs: Int)

    companion object {
        /** Stalls after which a source is complete. */
        const val STALLS = 5

        /** Uninterrupted play after which a source is adopted. */
        const val SMOOTH_MS = 60_000L

        const val MIN_CACHE_MS = 5_000L

        const val MAX_CACHE_MS = 8_000L
    }
}
