package com.zalvavan.iptv.ui

import android.os.SystemClock
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.zalvavan.iptv.IptvApp
import com.zalvavan.iptv.data.IptvRepository
import com.zalvavan.iptv.data.SettingsStore
import com.zalvavan.iptv.model.PlayableSource
import com.zalvavan.iptv.model.PlayerUiState
import com.zalvavan.iptv.player.LowSpeedProbe
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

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


/**
 * The player screen's brain: keeps a channel on a working source (auto-switching on failure)
 * and remembers the source that played per channel.
 */
class PlayerViewModel(
    private val repository: IptvRepository,
    private val settings: SettingsStore,
    initialKey: String
) : ViewModel() {

    private val selection = MutableStateFlow(
        Selection(key = initialKey, selectedId = null, retry = 0, sessionCacheMs = 0)
    )
    private val autoSwitch = MutableStateFlow(true)
    /**
     * Failures seen on the current channel in this session. Cleared by openChannel; select removes
     * single ids.
     */
    private val sessionFailed = mutableSetOf<String>()

    /** 低速网络探测。lowSpeedOn = 设置开关；生效与否见 [cacheActive]。 */
    private val probe = LowSpeedProbe()
    private var lowSpeedOn = false
    private var simpleOn = false
    private var kidsOn = false
    private var allowedKeys: Set<String> = emptySet()
    private var preferredIds: Map<String, String> = emptyMap()
    /** 已持久化的每台缓存档位。 */
    private var storedCache: Map<String, Int> = emptyMap()
    /** 保存源的连续失败次数；达 2 次清掉保存的选择重新探测。 */
    private var storedStrikes: Map<String, Int> = emptyMap()

    /** 开播 60 秒后的平稳检查。 */
    private var smoothJob: Job? = null

    /** 播放相关设置合成一个 flow，送进下方 combine（它上限五路）。 */
    private val playbackGate: Flow<PlaybackGate> = combine(
        settings.kidsMode,
        settings.kidsChannels,
        settings.preferredSources,
        settings.stableSources,
        combine(settings.lowSpeed, settings.simpleMode, settings.lowSpeedCache) { lowSpeed, simple, cache ->
            Triple(lowSpeed, simple, cache)
        }
    ) { kids, allowed, preferred, stable, (lowSpeed, simple, cache) ->
        PlaybackGate(kids, allowed, preferred, stable, lowSpeed, simple, cache)
    }

    val state: StateFlow<PlayerUiState> = combine(
        selection,
        repository.observeLibrary(),
        repository.observeSources(),
        repository.observeProjects(),
        playbackGate
    ) { sel, library, sources, projects, gate ->
        buildPlayerUiState(sel, library, sources, projects, gate)
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), PlayerUiState())

    init {
        // Collect the auto-switch preference alongside (it gates whether we step on failure).
        viewModelScope.launch { settings.autoSwitch.collect { autoSwitch.value = it } }
        // 把播放限制同步到字段里，回调中可直接判断。
        viewModelScope.launch {
            playbackGate.collect { gate ->
                lowSpeedOn = gate.lowSpeed
                simpleOn = gate.simpleMode
                kidsOn = gate.kidsOn
                allowedKeys = gate.allowed
                preferredIds = gate.preferred
                storedCache = gate.cache
            }
        }
        // 保存源的连续失败计数以设置为准。
        viewModelScope.launch {
            settings.lowSpeedStrikes.collect { storedStrikes = it }
        }
        viewModelScope.launch {
            selection.map { it.key }
                .distinctUntilChanged()
                .collect { key -> repository.touch(key) }
        }
    }

    fun select(id: String) {
        // Drop the id from sessionFailed so a later failure of this source is counted again rather
        // than ignored as a duplicate.
        sessionFailed.remove(id) // an explicit pick is a fresh try
        smoothJob?.cancel()
        // 探测中手选某台：丢掉它已有的探测记录，让它重新评一次。
        if (lowSpeedOn && !cacheActive()) probe.forget(id)
        val current = selection.value
        // Bumping retry makes each pick a new value. MutableStateFlow drops equal values, so
        // re-selecting the same source would otherwise not reload.
        selection.value = current.copy(selectedId = id, retry = current.retry + 1)
    }

    /** Step to the next/previous source in the current channel list (wraps around). */
    fun stepSource(delta: Int) {
        val list = state.value.sources
        if (list.isEmpty()) return
        val current = state.value.current?.id
        // An unknown current source counts as index 0. mod keeps the result non-negative: index 0
        // with delta -1 over 3 sources gives 2.
        val index = list.indexOfFirst { it.id == current }.coerceAtLeast(0)
        select(list[(index + delta).mod(list.size)].id)
    }

    fun deleteSource(id: String) {
        viewModelScope.launch { repository.deleteSource(id) }
    }

    fun deleteFailed() {
        viewModelScope.launch { repository.deleteFailed(selection.value.key) }
    }

    fun toggleFavorite() {
        viewModelScope.launch { repository.toggleFavorite(selection.value.key) }
    }

    /** 遥控换台：[delta] 为 ±1。 */
    fun zap(delta: Int) {
        val keys = state.value.channelKeys
        if (keys.isEmpty()) return
        // Same wrap as stepSource. A key missing from the list starts from index 0.
        val index = keys.indexOf(selection.value.key).let { if (it < 0) 0 else it }
        openChannel(keys[(index + delta).mod(keys.size)])
    }

    /** Play a channel picked from search results. */
    fun openChannel(key: String) {
        // Reopening the current channel keeps its session state instead of resetting it.
        if (key == selection.value.key) return
        // 儿童模式下库外频道一律拒绝。
        if (kidsOn && key !in allowedKeys) return
        // Failures and probe results are per channel, so a new channel starts from a clean slate.
        sessionFailed.clear() // fresh channel, fresh chance for each source — 探测也重新开始
        probe.clear()
        smoothJob?.cancel()
        val current = selection.value
        selection.value = Selection(
            key = key,
            selectedId = null,
            retry = current.retry + 1,
            sessionCacheMs = 0,
            ignoreStoredCache = false
        )
    }

    /** Delete the currently playing channel from the library (used when its source is broken). */
    fun removeChannel(onDone: () -> Unit) {
        viewModelScope.launch {
            repository.removeChannel(selection.value.key)
            onDone()
        }
    }

    /**
     * The active source failed to play:
     *  - remember it failed, permanently, and drop it from the stable sources;
     *  - 低速模式下它是已保存源时记一次失败，连续第 2 次就清掉保存的选择重新探测；
     *  - 低速探测中跳过它，继续探测；
     *  - if auto-switch (or simple mode) is on, move to the next working source.
     */
    fun onPlaybackFailed(id: String) {
        // Guard against a duplicate error for the same source in one session.
        if (!sessionFailed.add(id)) return
        smoothJob?.cancel()
        viewModelScope.launch {
            repository.markFailed(id)
            // 失败的源不再算稳定源。
            settings.forgetStable(listOf(id))
            val key = selection.value.key
            // Strikes count only when a stored choice is in force and the failing source is the
            // channel's saved one. The first failure stores 1; the second makes 2 and drops the
            // pin instead of storing it.
            if (lowSpeedOn && cacheActive() && id == preferredIds[key]) {
                val strikes = (storedStrikes[key] ?: 0) + 1
                if (strikes >= 2) {
                    // 保存源连续两次失败：清掉保存的选择，重新探测。
                    dropPin(key)
                    // dropPin has already moved to the first working source, so the probe and
                    // auto-switch steps below must not run as well.
                    return@launch
                }
                storedStrikes = storedStrikes + (key to strikes)
                settings.setLowSpeedStrikes(key, strikes)
            }
            if (lowSpeedOn && !cacheActive()) {
                probe.skip(id) // 探测中失败只丢掉它自己
                // When the probe switched or elected a source, stop here. Otherwise fall through
                // to the ordinary auto-switch.
                if (advanceProbe(id)) return@launch
            }
            if (!autoSwitch.value && !simpleOn) return@launch // leave it failed; user can pick
            // 按列表顺序取第一台没失败过的源。
            val next = state.value.sources.firstOrNull {
                it.id != id && it.id !in sessionFailed && !it.failed
            }
            if (next != null) choose(next.id)
        }
    }

    /**
     * The source started (re)playing:
     *  - 低速探测中：开始为这台计时，并在 60 秒后检查它是否平稳；
     *  - 保存源播起来了：失败计数清零；
     *  - 清除它的失败标记、记为稳定源；不在探测中时把它存为该频道的首选源。
     */
    fun onPlaybackReady(id: String) {
        val key = selection.value.key
        if (lowSpeedOn && !cacheActive()) {
            probe.begin(id, SystemClock.elapsedRealtime())
            armSmooth(id)
        }
        // 保存源播起来了：失败计数清零。
        if ((storedStrikes[key] ?: 0) > 0 && id == preferredIds[key]) {
            storedStrikes = storedStrikes - key
            viewModelScope.launch { settings.setLowSpeedStrikes(key, 0) }
        }
        viewModelScope.launch {
            repository.clearFailed(id) // it just worked — drop stale memory
            settings.rememberStable(id)
            // While probing, trial sources are not saved as preferred. The write is skipped when
            // this source is already the preferred one.
            if ((!lowSpeedOn || cacheActive()) && preferredIds[key] != id) {
                settings.setPreferredSource(key, id)
            }
        }
    }

    fun onRebuffer(id: String, stallMs: Long, gaveUp: Boolean) {
        if (!lowSpeedOn || cacheActive()) return // 已有结论：不再追码率
        // Ignore stall reports from a source that is no longer current, such as late callbacks
        // after a switch.
        if (id != state.value.current?.id) return
        smoothJob?.cancel()
        val now = SystemClock.elapsedRealtime()
        // 放弃等待 = 这台评判结束；否则记下这次卡顿，由 probe 决定是否评完。
        val finished = if (gaveUp) {
            probe.abandon(id, stallMs, now)
            true
        } else {
            probe.record(id, stallMs, now)
        }
        if (finished) advanceProbe(id)
    }

    /** Switch to a specific source and trigger a reload (failed flag is kept for auto-switch). */
    private fun choose(id: String) {
        val current = selection.value
        selection.value = current.copy(selectedId = id, retry = current.retry + 1)
    }

    /** 60 秒后若仍在探测且还在播这台，看它是否平稳到可直接采用。 */
    private fun armSmooth(id: String) {
        smoothJob?.cancel()
        smoothJob = viewModelScope.launch {
            delay(LowSpeedProbe.SMOOTH_MS)
            // The state may have changed during the 60 s wait, so both conditions are checked
            // again before adopting.
            if (!lowSpeedOn || cacheActive()) return@launch
            if (id != state.value.current?.id) return@launch
            val verdict = probe.adoptIfSmooth(id, SystemClock.elapsedRealtime()) ?: return@launch
            elect(verdict)
        }
    }

    /** 当前频道是否已有结论——有结论就安静地播，不再探测。 */
    private fun cacheActive(): Boolean {
        if (!lowSpeedOn) return false
        // 本次会话选定的缓存优先，其次是已保存的（除非本次忽略它）。
        if (selection.value.sessionCacheMs > 0) return true
        if (selection.value.ignoreStoredCache) return false
        return (storedCache[selection.value.key] ?: 0) > 0
    }

    /**
     * 当前源评判完成后的下一步：候选源都评完就选出最佳；否则换到下一台待测源。
     * 返回是否切换了源。
     */
    private fun advanceProbe(currentId: String): Boolean {
        val uiState = state.value
        val candidates = uiState.sources.filter { !it.failed && it.id !in sessionFailed }.map { it.id }
        // With no candidates left, settled() is not consulted and the next trial source is sought
        // instead. A null best returns false so the caller can auto-switch.
        if (candidates.isNotEmpty() && probe.settled(candidates)) {
            val verdict = probe.best(candidates) ?: return false
            elect(verdict)
            return true
        }
        val next = nextTrialSource(uiState.sources, currentId) ?: return false
        choose(next)
        return true
    }

    /** 从当前源之后循环找下一台没失败、还没评完的源；没有则 null。 */
    private fun nextTrialSource(sources: List<PlayableSource>, currentId: String): String? {
        if (sources.isEmpty()) return null
        val cursor = sources.indexOfFirst { it.id == currentId }.coerceAtLeast(0)
        // Starting at step 1 skips the current source. With 4 sources and cursor 2, it checks
        // indices 3, 0 and 1.
        for (step in 1 until sources.size) {
            val candidate = sources[(cursor + step) % sources.size]
            if (!candidate.failed && candidate.id !in sessionFailed && !probe.isComplete(candidate.id)) {
                return candidate.id
            }
        }
        return null // 全试过了——别在一个全死的列表里兜圈
    }

    /** 结论落地：切过去、记住（首选源 + 本频道的缓存）、计数清零。 */
    private fun elect(verdict: LowSpeedProbe.Verdict) {
        val cur = selection.value
        // A positive cacheMs makes cacheActive() true for the rest of this channel's session.
        selection.value = cur.copy(
            selectedId = verdict.sourceId,
            retry = cur.retry + 1,
            sessionCacheMs = verdict.cacheMs
        )
        viewModelScope.launch {
            settings.setPreferredSource(cur.key, verdict.sourceId)
            settings.setLowSpeedCache(cur.key, verdict.cacheMs)
            settings.setLowSpeedStrikes(cur.key, 0)
        }
    }

    /**
     * 丢掉频道上已保存的选择：缓存、首选源、失败计数一起清，
     * 本次会话也忽略已保存的缓存，切到第一台可用源重新探测。
     */
    private suspend fun dropPin(key: String) {
        smoothJob?.cancel()
        probe.clear()
        // The local maps are cleared at once, because the playbackGate collector only catches up
        // after the settings write.
        storedCache = storedCache - key
        preferredIds = preferredIds - key
        storedStrikes = storedStrikes - key
        // This is null when every source has failed, leaving no source selected.
        val next = state.value.sources.firstOrNull { it.id !in sessionFailed && !it.failed }?.id
        val current = selection.value
        selection.value = current.copy(
            selectedId = next,
            retry = current.retry + 1,
            sessionCacheMs = 0,
            ignoreStoredCache = true
        )
        settings.clearLowSpeedChoice(key)
    }

    companion object {
        fun factory(app: IptvApp, channelKey: String): ViewModelProvider.Factory =
            object : ViewModelProvider.Factory {
                @Suppress("UNCHECKED_CAST")
                override fun <T : ViewModel> create(modelClass: Class<T>): T =
                    PlayerViewModel(app.container.repository, app.container.settings, channelKey) as T
            }
    }
}
