/*
 * Row shape for the grouped catalog queries. Each ColumnInfo name matches a SELECT alias, not a
 * table column, and total is the number of entries under that channelKey.
 */
package com.zalvavan.iptv.data

import androidx.room.ColumnInfo

data class CatalogListEntry(
    @ColumnInfo(name = "channelKey") val channelKey: String,
    @ColumnInfo(name = "displayName") val displayName: String,
    @ColumnInfo(name = "category") val category: String,
    @ColumnInfo(name = "logo") val logo: String?,
    @ColumnInfo(name = "qualityLabel") val qualityLabel: String,
    @ColumnInfo(name = "qualityRank") val qualityRank: Int,
    @ColumnInfo(name = "total") val total: Int
)
