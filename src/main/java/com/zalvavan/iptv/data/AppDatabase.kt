/*
 * Room database over five entity tables: projects, feeds, catalog entries, channels and sources.
 * It exposes one DAO per table. create opens the store under one fixed file name.
 */
package com.zalvavan.iptv.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(
    entities = [ProjectEntity::class, FeedEntity::class, CatalogEntity::class, ChannelEntity::class, SourceEntity::class],
    version = 8,
    exportSchema = false
)
abstract class AppDatabase : RoomDatabase() {
    abstract fun projectDao(): ProjectDao
    abstract fun feedDao(): FeedDao
    abstract fun catalogDao(): CatalogDao
    abstract fun channelDao(): ChannelDao
    abstract fun sourceDao(): SourceDao

    companion object {
        /**
         * Raising version above 8 without a migration also erases the favorites and play times
         * kept in the channels table.
         */
        fun create(context: Context): AppDatabase =
            Room.databaseBuilder(context, AppDatabase::class.java, "zalvavan.db")
                // Schema changes drop and rebuild the database instead of migrating it.
                .fallbackToDestructiveMigration(true)
                .build()
    }
}
