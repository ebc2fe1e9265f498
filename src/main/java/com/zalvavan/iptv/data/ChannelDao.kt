/*
 * Keeps the channels table of favorites and play times, keyed by channel_key. Because insert
 * ignores an existing key, a row is added once and then changed through setFavorite, touch or
 * update. The delete queries prune rows with neither a favorite flag nor a play time, or rows
 * whose key no longer appears in sources.
 */
package com.zalvavan.iptv.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface ChannelDao {
    @Query("SELECT * FROM channels")
    fun observe(): Flow<List<ChannelEntity>>

    @Query("SELECT * FROM channels WHERE channel_key = :key")
    suspend fun get(key: String): ChannelEntity?

    @Query("SELECT * FROM channels")
    suspend fun all(): List<ChannelEntity>

    /**
     * IGNORE leaves an existing row as it is, keeping its favorite flag and createdAt.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insert(entity: ChannelEntity)

    @Update
    suspend fun update(entity: ChannelEntity)

    @Query("UPDATE channels SET favorite = :favorite WHERE channel_key = :key")
    suspend fun setFavorite(key: String, favorite: Boolean)

    /**
     * Like setFavorite, this changes nothing when no row exists for the key, so insert has to run
     * first.
     */
    @Query("UPDATE channels SET last_played_at = :time WHERE channel_key = :key")
    suspend fun touch(key: String, time: Long)

    @Query("DELETE FROM channels WHERE favorite = 0 AND last_played_at IS NULL")
    suspend fun deleteEmpty()

    /** Drops channels that no longer have any source. */
    @Query("DELETE FROM channels WHERE channel_key NOT IN (SELECT channelKey FROM sources)")
    suspend fun deleteWithoutSources()

    @Query("DELETE FROM channels WHERE channel_key = :key")
    suspend fun delete(key: String)
}
