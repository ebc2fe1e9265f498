/*
 * Room access to the feeds table: observe emits the whole table as a Flow that re-emits on
 * changes, sorted by project then name, and the suspend calls do one-off reads and writes.
 */
package com.zalvavan.iptv.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

/** DAO for feed sources and their grouping into projects. */
@Dao
interface FeedDao {
    @Query("SELECT * FROM feeds ORDER BY projectId, name")
    fun observe(): Flow<List<FeedEntity>>

    @Query("SELECT * FROM feeds")
    suspend fun all(): List<FeedEntity>

    @Query("SELECT * FROM feeds WHERE projectId = :projectId ORDER BY name")
    suspend fun forProject(projectId: String): List<FeedEntity>

    @Query("SELECT * FROM feeds WHERE id = :id")
    suspend fun get(id: String): FeedEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(entity: FeedEntity)

    /**
     * Matches the row by its primary key id and changes nothing if no row has that id.
     */
    @Update
    suspend fun update(entity: FeedEntity)

    /**
     * Changes only the enabled column, leaving name, urls and projectId as they are.
     */
    @Query("UPDATE feeds SET enabled = :enabled WHERE id = :id")
    suspend fun setEnabled(id: String, enabled: Boolean)
}
