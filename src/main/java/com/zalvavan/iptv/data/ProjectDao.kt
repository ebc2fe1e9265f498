/*
 * Room queries over the projects table; sorting by builtin DESC lists built-in projects first,
 * with no defined order among the rest.
 */
package com.zalvavan.iptv.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface ProjectDao {
    /**
     * The Flow emits again whenever the projects table changes.
     */
    @Query("SELECT * FROM projects ORDER BY builtin DESC")
    fun observe(): Flow<List<ProjectEntity>>

    @Query("SELECT * FROM projects ORDER BY builtin DESC")
    suspend fun all(): List<ProjectEntity>

    @Query("SELECT * FROM projects WHERE id = :id")
    suspend fun get(id: String): ProjectEntity?

    @Insert
    suspend fun insert(entity: ProjectEntity)

    @Update
    suspend fun update(entity: ProjectEntity)

    /**
     * Changes only the enabled column; an unknown id updates nothing.
     */
    @Query("UPDATE projects SET enabled = :enabled WHERE id = :id")
    suspend fun setEnabled(id: String, enabled: Boolean)

    @Query("SELECT id FROM projects WHERE enabled = 1")
    suspend fun enabledIds(): List<String>

    @Query("DELETE FROM projects WHERE id = :id")
    suspend fun delete(id: String)
}
