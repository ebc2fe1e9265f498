/*
 * Reads and writes catalog_entries, where several entries can share one channel_key. The observe
 * queries return Flows that emit again when the table changes. The row queries collapse entries
 * into one CatalogListEntry per channel_key. forProject and forFeed instead return whole entities,
 * keeping one best-ranked entry per channel. Writes replace rows by id or delete by feed or by id.
 */
package com.zalvavan.iptv.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface CatalogDao {
    /**
     * REPLACE overwrites a row whose id already exists, so importing the same ids a second time
     * updates those rows instead of failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(items: List<CatalogEntity>)

    @Query("SELECT * FROM catalog_entries")
    fun observe(): Flow<List<CatalogEntity>>

    /**
     * MIN is taken per column on its own, so the fields of one row can come from different
     * entries. For example, ("B", rank 2, "HD") and ("A", rank 1, "SD") give "A", rank 1, "HD".
     * Channels are ordered by their lowest rank, and total counts every entry with that key.
     */
    @Query(
        """
        SELECT channel_key AS channelKey,
               MIN(display_name) AS displayName,
               MIN(category) AS category,
               MIN(logo) AS logo,
               MIN(quality_label) AS qualityLabel,
               MIN(quality_rank) AS qualityRank,
               COUNT(*) AS total
        FROM catalog_entries
        WHERE project_id = :projectId
        GROUP BY channel_key
        ORDER BY MIN(quality_rank)
        """
    )
    fun observeProjectRows(projectId: String): Flow<List<CatalogListEntry>>

    /**
     * Same grouping as observeProjectRows but limited to one feed, so total counts only that
     * feed's entries.
     */
    @Query(
        """
        SELECT channel_key AS channelKey,
               MIN(display_name) AS displayName,
               MIN(category) AS category,
               MIN(logo) AS logo,
               MIN(quality_label) AS qualityLabel,
               MIN(quality_rank) AS qualityRank,
               COUNT(*) AS total
        FROM catalog_entries
        WHERE feed_id = :feedId
        GROUP BY channel_key
        ORDER BY MIN(quality_rank)
        """
    )
    fun observeFeedRows(feedId: String): Flow<List<CatalogListEntry>>

    // Per-feed catalog counts in one pass.
    @Query(
        """
        SELECT feed_id AS feedId, COUNT(DISTINCT channel_key) AS total
        FROM catalog_entries
        GROUP BY feed_id
        """
    )
    /**
     * DISTINCT counts channels rather than entries. A feed with no entries yields no row at all,
     * not a row with zero.
     */
    fun observeFeedCounts(): Flow<List<FeedChannelCount>>

    // One source per (project, channel): the best-ranked entry.
    @Query(
        """
        SELECT * FROM catalog_entries
        WHERE rowid IN (
            SELECT rowid FROM (
                SELECT rowid,
                       ROW_NUMBER() OVER (
                           PARTITION BY project_id, channel_key
                           ORDER BY quality_rank, display_name, quality_label
                       ) AS rank_in_channel
                FROM catalog_entries
                WHERE project_id = :projectId
            ) WHERE rank_in_channel = 1
        )
        ORDER BY quality_rank, quality_label
        """
    )
    /**
     * Ties on quality_rank fall to display_name and then quality_label, so the pick is repeatable.
     * For two rank-1 entries named "A" and "B", the one named "A" is kept. An unknown project
     * gives an empty list.
     */
    suspend fun forProject(projectId: String): List<CatalogEntity>

    /**
     * Partitioning stays on project_id and channel_key. So if one feed's entries carry several
     * project ids, each project keeps its own best entry per channel.
     */
    @Query(
        """
        SELECT * FROM catalog_entries
        WHERE rowid IN (
            SELECT rowid FROM (
                SELECT rowid,
                       ROW_NUMBER() OVER (
                           PARTITION BY project_id, channel_key
                           ORDER BY quality_rank, display_name, quality_label
                       ) AS rank_in_channel
                FROM catalog_entries
                WHERE feed_id = :feedId
            ) WHERE rank_in_channel = 1
        )
        ORDER BY quality_rank, quality_label
        """
    )
    suspend fun forFeed(feedId: String): List<CatalogEntity>

    @Query("DELETE FROM catalog_entries WHERE feed_id = :feedId")
    suspend fun deleteFeed(feedId: String)

    /**
     * An empty ids list matches no rows.
     */
    @Query("DELETE FROM catalog_entries WHERE id IN (:ids)")
    suspend fun deleteIds(ids: List<String>)

    /**
     * Each matching project id is returned once, however many of its entries fall in the given
     * categories.
     */
    @Query("SELECT DISTINCT project_id FROM catalog_entries WHERE category IN (:categories)")
    suspend fun projectIdsForCategories(categories: List<String>): List<String>
}
