/*
 * Builds the channel-library screen state by merging the repository's library, refresh and project
 * flows with the search query, category filter and kids-mode settings into one StateFlow of
 * LibraryUiState. setQuery and setFilter write private MutableStateFlows, which re-run that
 * combine, while favorite and refresh actions go to the repository in viewModelScope. Both exposed
 * StateFlows stop collecting 5 seconds after their last subscriber leaves.
 */
package com.zalvavan.iptv.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.zalvavan.iptv.IptvApp
import com.zalvavan.iptv.data.DefaultSources
import com.zalvavan.iptv.data.IptvRepository
import com.zalvavan.iptv.data.SettingsStore
import com.zalvavan.iptv.domain.Categories
import com.zalvavan.iptv.model.LibraryUiState
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * 频道库 ViewModel：
 * - 合并库数据 + 刷新状态 + 搜索/筛选/儿童模式
 * - 暴露收藏切换、刷新等动作
 */
class LibraryViewModel(
    private val repository: IptvRepository,
    settings: SettingsStore
) : ViewModel() {

    private val query = MutableStateFlow("")
    private val filter = MutableStateFlow(Categories.ALL)

    /** 是否极简模式 */
    val simpleMode: StateFlow<Boolean> = settings.simpleMode.stateIn(
        viewModelScope, SharingStarted.WhileSubscribed(5000), true
    )

    /**
     * Pairs the kids-mode flag with its set of allowed channel keys, so both update as one value.
     */
    private val kids = combine(settings.kidsMode, settings.kidsChannels) { on, keys -> on to keys }

    // 最近一次 "tvip" 项目的错误信息
    private val lastError = repository.observeProjects().map { projects ->
        projects.firstOrNull { it.id == DefaultSources.PROJECT_ID }?.lastError
    }

    /**
     * combine takes at most five typed flows here, so the kids state and the last error are nested
     * into one pair as the fifth source.
     */
    val ui: StateFlow<LibraryUiState> = combine(
        repository.observeLibrary(),
        query,
        filter,
        repository.refreshing,
        combine(kids, lastError) { kidsState, error -> kidsState to error }
    ) { all, q, f, refreshing, extra ->
        val (kidsState, error) = extra
        val (kidsOn, kidsKeys) = kidsState
        // With kids mode on, every derived list below, including program numbers, uses only the
        // allowed channels.
        val scoped = if (kidsOn) all.filter { it.channelKey in kidsKeys } else all
        // Up to 12 played channels, newest first; it is shown as recent only when the filter is
        // ALL and the query is blank.
        val lastUsed = scoped.filter { it.lastPlayedAt != null }
            .sortedByDescending { it.lastPlayedAt }
            .take(12)
        // Program numbers are 1-based positions in the scoped list, so its third channel maps to
        // 3.
        LibraryUiState(
            channels = filterChannels(scoped, q, f),
            recent = if (f == Categories.ALL && q.isBlank()) lastUsed else emptyList(),
            query = q,
            filter = f,
            refreshing = refreshing.isNotEmpty(),
            kidsMode = kidsOn,
            programNumbers = scoped.mapIndexed { i, ch -> ch.channelKey to i + 1 }.toMap(),
            lastChannelKey = scoped.filter { it.lastPlayedAt != null }
                .maxByOrNull { it.lastPlayedAt ?: 0L }?.channelKey,
            lastError = error
        )
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), LibraryUiState())

    fun setQuery(value: String) { query.value = value }
    fun setFilter(value: String) { filter.value = value }

    fun toggleFavorite(channelKey: String) {
        viewModelScope.launch { repository.toggleFavorite(channelKey) }
    }

    fun refresh() {
        viewModelScope.launch { repository.refreshAll() }
    }

    /**
     * Suspends in the caller's scope instead of launching, so the caller can wait for the icon
     * refresh.
     */
    suspend fun refreshIcon(channelKey: String) {
        repository.refreshChannelIcon(channelKey)
    }

    companion object {
        fun factory(app: IptvApp): ViewModelProvider.Factory = object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T =
                LibraryViewModel(app.container.repository, app.container.settings) as T
        }
    }
}
