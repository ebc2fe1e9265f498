/*
 * Room access to the sources table: observing and listing rows, replace-by-id inserts, per-project
 * deletes, and the failed flag, which queries can set, clear or use to purge rows.
 */
package com.zalvavan.iptv.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface SourceDao {
    @Query("SELECT * FROM sources")
    fun observe(): Flow<List<SourceEntity>>

    /**
     * Working sources come before failed ones, then higher qualityRank first, so callers see
     * usable, higher-ranked sources at the front.
     */
    @Query("SELECT * FROM sources WHERE channelKey = :key ORDER BY failed ASC, qualityRank DESC")
    suspend fun forChannel(key: String): List<SourceEntity>

    @Query("SELECT * FROM sources WHERE projectId = :projectId ORDER BY failed ASC, qualityRank DESC")
    suspend fun forProject(projectId: String): List<SourceEntity>

    @Query("SELECT * FROM sources")
    suspend fun all(): List<SourceEntity>

    /**
     * A row whose id already exists is replaced whole, including its stored failed flag.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(items: List<SourceEntity>)

    @Query("DELETE FROM sources WHERE projectId = :projectId")
    suspend fun deleteProject(projectId: String)

    /**
     * Returns how many failed rows for that channel were removed.
     */
    @Query("DELETE FROM sources WHERE channelKey = :key AND failed = 1")
    suspend fun deleteFailed(key: String): Int

    @Query("DELETE FROM sources WHERE failed = 1")
    suspend fun deleteAllFailed(): Int

    @Query("DELETE FROM sources WHERE id = :id")
    suspend fun delete(id: String)

    @Query("UPDATE sources SET failed = 1 WHERE id = :id")
    suspend fun markFailed(id: String)

    @Query("UPDATE sources SET failed = 0 WHERE id = :id")
    suspend fun clearFailed(id: String)

    @Query("UPDATE sources SET failed = 0 WHERE failed = 1")
    suspend fun clearAllFailed()

    @Query("SELECT DISTINCT channelKey FROM sources")
    fun observeSavedKeys(): Flow<List<String>>
}
