/*
 * Narrows a channel list by a trimmed search text, matched against name or key, plus one category
 * filter, and wraps a lambda as a ViewModel factory.
 */
package com.zalvavan.iptv.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.zalvavan.iptv.domain.Categories
import com.zalvavan.iptv.model.LibraryChannel

internal fun filterChannels(
    all: List<LibraryChannel>,
    query: String,
    filter: String,
): List<LibraryChannel> {
    // A whitespace-only query trims to blank and matches every channel.
    val keyword = query.trim()
    val matched = all.filter { channel ->
        val matchQuery = keyword.isBlank() ||
            channel.displayName.contains(keyword, ignoreCase = true) ||
            channel.channelKey.contains(keyword, ignoreCase = true)
        val matchFilter = when (filter) {
            Categories.ALL -> true
            Categories.FAVORITE -> channel.favorite
            Categories.RECENT -> channel.lastPlayedAt != null
            else -> channel.category == filter
        }
        matchQuery && matchFilter
    }
    // Recent keeps only played channels, newest first: times 300 and 100 sort as 300, 100.
    return if (filter == Categories.RECENT) matched.sortedByDescending { it.lastPlayedAt ?: 0L } else matched
}

private fun <T : ViewModel> simpleFactory(create: () -> T): ViewModelProvider.Factory =
    object : ViewModelProvider.Factory {
        // The requested class is ignored, and whatever create returns is cast to it.
        @Suppress("UNCHECKED_CAST")
        override fun <R : ViewModel> create(modelClass: Class<R>): R = create() as R
    }
