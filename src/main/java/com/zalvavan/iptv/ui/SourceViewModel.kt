/*
 * Serves the source-project screen from the repository. The projects flow merges four repository
 * streams into ProjectUi models with their feeds attached, and the action methods launch
 * repository calls in viewModelScope. Most actions report their outcome as a one-off text on
 * message; with no replay, a message is emitted only to collectors active at that moment.
 */
package com.zalvavan.iptv.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope

import com.zalvavan.iptv.IptvApp
import com.zalvavan.iptv.data.DefaultSources
import com.zalvavan.iptv.data.IptvRepository
import com.zalvavan.iptv.model.CatalogRow
import com.zalvavan.iptv.model.ProjectUi
import com.zalvavan.iptv.model.FeedUi

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class SourceViewModel(private val repository: IptvRepository) : ViewModel() {
    /**
     * With no subscribers tryEmit discards the value; with subscribers, up to 8 pending values are
     * buffered, and tryEmit drops anything beyond that.
     */
    private val messages = MutableSharedFlow<String>(extraBufferCapacity = 8)
    val message: SharedFlow<String> = messages.asSharedFlow()

    /**
     * Combine emits only once all four sources have emitted, then again on any change.
     * WhileSubscribed(5_000) keeps the upstream running for five seconds after the last collector
     * leaves.
     */
    val projects: StateFlow<List<ProjectUi>> = combine(
        repository.observeProjects(),
        repository.observeFeeds(),
        repository.observeFeedCounts(),
        repository.refreshing,
    ) { entities, feeds, counts, busy ->
        val countByFeed = counts.associate { it.feedId to it.total }
        // Maps each built-in project id to its feed ids in declared order. Custom projects have no
        // entry, so their feedOrder is empty and all their feeds sort as unknown.
        val builtinFeedOrder = DefaultSources.projects.associate { project ->
            project.id to project.feeds.map { feed -> feed.id }
        }
        entities.map { entity ->
            val feedOrder = builtinFeedOrder[entity.id].orEmpty()
            // A feed with no count row shows 0 channels. A project is marked refreshing while its
            // id is in the repository's refreshing set.
            ProjectUi(
                id = entity.id,
                name = entity.name,
                summary = entity.summary,
                githubUrl = entity.githubUrl,
                builtin = entity.builtin,
                enabled = entity.enabled,
                lastSuccessAt = entity.lastSuccessAt,
                lastError = entity.lastError,
                streamCount = entity.streamCount,
                channelCount = entity.channelCount,
                refreshing = entity.id in busy,
                feeds = feeds
                    .filter { it.projectId == entity.id }
                    // Feeds keep the order of the default sources; unknown feeds go last.
                    .sortedBy { feed -> feedOrder.indexOf(feed.id).takeIf { it >= 0 } ?: Int.MAX_VALUE }
                    .map { feed ->
                        FeedUi(
                            id = feed.id,
                            name = feed.name,
                            enabled = feed.enabled,
                            channelCount = countByFeed[feed.id] ?: 0,
                        )
                    },
            )
        }
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /**
     * Returns the repository flow as is. Each call creates a new flow that is not shared or cached
     * here.
     */
    fun observeCatalog(projectId: String, feedId: String? = null): Flow<List<CatalogRow>> {
        return repository.observeProjectCatalog(projectId, feedId)
    }

    fun setEnabled(id: String, enabled: Boolean) {
        viewModelScope.launch { repository.setProjectEnabled(id, enabled) }
    }

    fun setFeedEnabled(id: String, enabled: Boolean) {
        viewModelScope.launch { repository.setFeedEnabled(id, enabled) }
    }

    fun refresh(id: String) {
        viewModelScope.launch { repository.refreshProject(id) }
    }

    /**
     * The null channelKey means the whole project, or only feedId when one is given. Missing logos
     * are refreshed only after at least one channel was stored.
     */
    fun saveAll(projectId: String, feedId: String? = null) {
        viewModelScope.launch {
            val count = repository.saveChannels(projectId, null, feedId)
            messages.tryEmit(if (count == 0) "还没有拉到播放列表，请稍候再试" else "已存入 $count 个频道")
            if (count > 0) repository.refreshMissingLogos()
        }
    }

    /**
     * Acts as a toggle. An already saved key is removed; otherwise only that channel is saved, and
     * its icon is fetched if the save stored it.
     */
    fun saveOne(projectId: String, channelKey: String) {
        viewModelScope.launch {
            if (repository.isSaved(channelKey)) {
                repository.removeChannel(channelKey)
                messages.tryEmit("已取消存台")
            } else {
                val count = repository.saveChannels(projectId, channelKey)
                messages.tryEmit(if (count == 0) "没有可存的播放源" else "已存入频道")
                if (count > 0) repository.refreshChannelIcon(channelKey)
            }
        }
    }

    /**
     * The repository returns an error text or null. Null means success, and the fixed confirmation
     * is shown instead.
     */
    fun addCustom(name: String, url: String, page: String) {
        viewModelScope.launch {
            val error = repository.addCustom(name, url, page)
            messages.tryEmit(error ?: "已添加，正在获取播放列表")
        }
    }

    /**
     * The confirmation is emitted after deleteCustom returns, regardless of its result.
     */
    fun deleteCustom(projectId: String) {
        viewModelScope.launch {
            repository.deleteCustom(projectId)
            messages.tryEmit("已删除这个播放源项目")
        }
    }

    companion object {
        /**
         * The factory ignores modelClass and always builds a SourceViewModel, so the unchecked
         * cast holds only when it is used for that class.
         */
        fun factory(app: IptvApp): ViewModelProvider.Factory = object : ViewModelProvider.Factory {
            override fun <T : ViewModel> create(modelClass: Class<T>): T {
                @Suppress("UNCHECKED_CAST")
                return SourceViewModel(app.container.repository) as T
            }
        }
    }
}
