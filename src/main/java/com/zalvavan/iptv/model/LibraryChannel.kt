/*
 * Immutable library entry for one channel; logo and lastPlayedAt may be null, and data-class
 * equality compares every field.
 */
package com.zalvavan.iptv.model

data class LibraryChannel(
    val channelKey: String,
    val displayName: String,
    val category: String,
    val logo: String?,
    val favorite: Boolean,
    val lastPlayedAt: Long?,
    val bestQualityLabel: String,
    val sourceCount: Int,
    val failedCount: Int,
)
