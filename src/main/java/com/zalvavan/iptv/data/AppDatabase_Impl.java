/*
 * Supplies the concrete Room database. createOpenDelegate tells Room how to build the schema in a
 * fresh file, what to run on every open, and how to check that the tables on disk match the
 * entities. The DDL in createAllTables and the expected TableInfo objects in onValidateSchema
 * describe the same columns, keys and indexes, so the two must change together.
 * createInvalidationTracker registers the tables whose writes wake observing queries. Each DAO
 * accessor builds its DAO on first use and returns that same object afterwards, and the remaining
 * overrides report type converters and auto-migrations to Room.
 */
package com.zalvavan.iptv.data;

import androidx.annotation.NonNull;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenDelegate;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.SQLite;
import androidx.sqlite.SQLiteConnection;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kotlin.reflect.KClass;

/**
 * The database AppDatabase.create builds: Room finds this class by the name AppDatabase_Impl. The
 * tables are the ones the DAO implementations read and write: `projects`, `feeds`, `catalog`,
 * `channels` and `sources`. Deleting a project cascades to its feeds and catalog rows, and
 * deleting a feed to its catalog rows; foreign keys are switched on each time the database opens.
 */
@SuppressWarnings({"unchecked", "deprecation", "removal"})
public final class AppDatabase_Impl extends AppDatabase {
  // Volatile so that a thread reading a non-null value in projectDao's unlocked check also sees a
  // fully built DAO. The same holds for the four DAO fields below.
  private volatile ProjectDao _projectDao;

  private volatile FeedDao _feedDao;

  private volatile CatalogDao _catalogDao;

  private volatile ChannelDao _channelDao;

  private volatile SourceDao _sourceDao;

  @Override
  @NonNull
  protected RoomOpenDelegate createOpenDelegate() {
    // Version 8 as in @Database. The identity hash is stored in room_master_table and checked on
    // every open.
    final RoomOpenDelegate _openDelegate = new RoomOpenDelegate(8, "6370e6b01b1718e529060d844d5bda2d", "6370e6b01b1718e529060d844d5bda2d") {
      // Runs on a database with no schema. Parent tables come before the tables whose foreign keys
      // point at them: projects, then feeds, then catalog. IF NOT EXISTS lets a repeat run leave
      // existing tables and their rows alone.
      @Override
      public void createAllTables(@NonNull final SQLiteConnection connection) {
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `projects` (`id` TEXT NOT NULL, `name` TEXT NOT NULL, `summary` TEXT NOT NULL, `githubUrl` TEXT NOT NULL, `builtin` INTEGER NOT NULL, `enabled` INTEGER NOT NULL, `lastSuccessAt` INTEGER, `lastError` TEXT, `streamCount` INTEGER NOT NULL, `channelCount` INTEGER NOT NULL, PRIMARY KEY(`id`))");
        // Once foreign keys are on, a feed row needs an existing project id. The index on
        // projectId lets SQLite find a project's feeds during a cascade delete without scanning
        // the whole table.
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `feeds` (`id` TEXT NOT NULL, `projectId` TEXT NOT NULL, `name` TEXT NOT NULL, `urls` TEXT NOT NULL, `enabled` INTEGER NOT NULL, PRIMARY KEY(`id`), FOREIGN KEY(`projectId`) REFERENCES `projects`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        SQLite.execSQL(connection, "CREATE INDEX IF NOT EXISTS `index_feeds_projectId` ON `feeds` (`projectId`)");
        // catalog cascades from both parents. Deleting a project removes its catalog rows directly
        // and also through its feeds, while deleting a single feed removes only that feed's rows.
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `catalog` (`id` TEXT NOT NULL, `projectId` TEXT NOT NULL, `feedId` TEXT NOT NULL, `channelKey` TEXT NOT NULL, `displayName` TEXT NOT NULL, `rawName` TEXT NOT NULL, `category` TEXT NOT NULL, `logo` TEXT, `streamUrl` TEXT NOT NULL, `userAgent` TEXT, `referer` TEXT, `qualityRank` INTEGER NOT NULL, `qualityLabel` TEXT NOT NULL, PRIMARY KEY(`id`), FOREIGN KEY(`projectId`) REFERENCES `projects`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE , FOREIGN KEY(`feedId`) REFERENCES `feeds`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        SQLite.execSQL(connection, "CREATE INDEX IF NOT EXISTS `index_catalog_projectId` ON `catalog` (`projectId`)");
        SQLite.execSQL(connection, "CREATE INDEX IF NOT EXISTS `index_catalog_feedId` ON `catalog` (`feedId`)");
        // The indexes on channelKey and category serve lookups by those columns and are not tied
        // to any foreign key.
        SQLite.execSQL(connection, "CREATE INDEX IF NOT EXISTS `index_catalog_channelKey` ON `catalog` (`channelKey`)");
        SQLite.execSQL(connection, "CREATE INDEX IF NOT EXISTS `index_catalog_category` ON `catalog` (`category`)");
        // channels uses snake_case column names and channel_key as its primary key. It references
        // no other table, so no cascade reaches it.
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `channels` (`channel_key` TEXT NOT NULL, `display_name` TEXT NOT NULL, `category` TEXT NOT NULL, `logo` TEXT, `favorite` INTEGER NOT NULL, `last_played_at` INTEGER, `created_at` INTEGER NOT NULL, PRIMARY KEY(`channel_key`))");
        SQLite.execSQL(connection, "CREATE INDEX IF NOT EXISTS `index_channels_display_name` ON `channels` (`display_name`)");
        // sources holds projectId, feedId and channelKey as plain text with no foreign keys, so
        // deleting a project or feed leaves these rows in place. ChannelDao's deleteWithoutSources
        // reads channelKey from here.
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `sources` (`id` TEXT NOT NULL, `channelKey` TEXT NOT NULL, `projectId` TEXT NOT NULL, `feedId` TEXT NOT NULL, `rawName` TEXT NOT NULL, `streamUrl` TEXT NOT NULL, `userAgent` TEXT, `referer` TEXT, `qualityRank` INTEGER NOT NULL, `qualityLabel` TEXT NOT NULL, `logo` TEXT, `failed` INTEGER NOT NULL, PRIMARY KEY(`id`))");
        // Room's bookkeeping table, created in the same pass as the entity tables so the identity
        // hash can be stored right away.
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // INSERT OR REPLACE keeps a single row with id 42, so a repeat run overwrites the hash
        // instead of adding a row. This string must equal the one given to the RoomOpenDelegate
        // constructor above.
        SQLite.execSQL(connection, "INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '6370e6b01b1718e529060d844d5bda2d')");
      }

      // Drops only the five entity tables. room_master_table survives, and its single row is
      // overwritten the next time createAllTables runs.
      @Override
      public void dropAllTables(@NonNull final SQLiteConnection connection) {
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `projects`");
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `feeds`");
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `catalog`");
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `channels`");
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `sources`");
      }

      // Left empty, so a new database holds no rows beyond the identity hash.
      @Override
      public void onCreate(@NonNull final SQLiteConnection connection) {
      }

      @Override
      public void onOpen(@NonNull final SQLiteConnection connection) {
        // SQLite leaves foreign keys off per connection, so ON DELETE CASCADE only acts once this
        // has run.
        SQLite.execSQL(connection, "PRAGMA foreign_keys = ON");
        // Sets up change tracking on this connection for the tables named in
        // createInvalidationTracker. It runs after foreign keys are switched on for the
        // connection.
        internalInitInvalidationTracker(connection);
      }

      // Runs before migration steps and clears the sync triggers that full-text tables use. None
      // of the tables created above is a full-text table.
      @Override
      public void onPreMigrate(@NonNull final SQLiteConnection connection) {
        DBUtil.dropFtsSyncTriggers(connection);
      }

      @Override
      public void onPostMigrate(@NonNull final SQLiteConnection connection) {
      }

      // Checks the tables in the order projects, feeds, catalog, channels, sources and returns at
      // the first mismatch. The message therefore shows only that one table's expected and found
      // descriptions, labelled with its entity class.
      @Override
      @NonNull
      public RoomOpenDelegate.ValidationResult onValidateSchema(
          @NonNull final SQLiteConnection connection) {
        // Each Column gives name, SQL type, not-null flag and primary-key position. For example,
        // id is TEXT, true, 1: NOT NULL and the first key column. lastSuccessAt is INTEGER, false,
        // 0: nullable and outside the key. The null default matches the DDL, which sets no
        // DEFAULT.
        final Map<String, TableInfo.Column> _columnsProjects = new HashMap<String, TableInfo.Column>(10);
        _columnsProjects.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProjects.put("name", new TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProjects.put("summary", new TableInfo.Column("summary", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProjects.put("githubUrl", new TableInfo.Column("githubUrl", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProjects.put("builtin", new TableInfo.Column("builtin", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProjects.put("enabled", new TableInfo.Column("enabled", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProjects.put("lastSuccessAt", new TableInfo.Column("lastSuccessAt", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProjects.put("lastError", new TableInfo.Column("lastError", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProjects.put("streamCount", new TableInfo.Column("streamCount", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProjects.put("channelCount", new TableInfo.Column("channelCount", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final Set<TableInfo.ForeignKey> _foreignKeysProjects = new HashSet<TableInfo.ForeignKey>(0);
        final Set<TableInfo.Index> _indicesProjects = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoProjects = new TableInfo("projects", _columnsProjects, _foreignKeysProjects, _indicesProjects);
        // Reads the table as it exists through this connection. A missing table yields a
        // description with no columns, which fails the equality test below.
        final TableInfo _existingProjects = TableInfo.Companion.read(connection, "projects");
        // Equality compares the table name, columns, foreign keys and indexes built above against
        // what was read.
        if (!_infoProjects.equals(_existingProjects)) {
          return new RoomOpenDelegate.ValidationResult(false, "projects(com.zalvavan.iptv.data.ProjectEntity).\n"
                  + " Expected:\n" + _infoProjects + "\n"
                  + " Found:\n" + _existingProjects);
        }
        // feeds has five columns, all NOT NULL, with id as the only key column.
        final Map<String, TableInfo.Column> _columnsFeeds = new HashMap<String, TableInfo.Column>(5);
        _columnsFeeds.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFeeds.put("projectId", new TableInfo.Column("projectId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFeeds.put("name", new TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFeeds.put("urls", new TableInfo.Column("urls", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFeeds.put("enabled", new TableInfo.Column("enabled", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final Set<TableInfo.ForeignKey> _foreignKeysFeeds = new HashSet<TableInfo.ForeignKey>(1);
        // The ForeignKey arguments are referenced table, ON DELETE action, ON UPDATE action, local
        // columns and referenced columns. Here projectId points at projects.id with CASCADE on
        // delete and NO ACTION on update, as in the feeds DDL.
        _foreignKeysFeeds.add(new TableInfo.ForeignKey("projects", "CASCADE", "NO ACTION", Arrays.asList("projectId"), Arrays.asList("id")));
        final Set<TableInfo.Index> _indicesFeeds = new HashSet<TableInfo.Index>(1);
        // The Index arguments are name, unique flag, columns and per-column order. false and ASC
        // match the plain CREATE INDEX statements.
        _indicesFeeds.add(new TableInfo.Index("index_feeds_projectId", false, Arrays.asList("projectId"), Arrays.asList("ASC")));
        final TableInfo _infoFeeds = new TableInfo("feeds", _columnsFeeds, _foreignKeysFeeds, _indicesFeeds);
        final TableInfo _existingFeeds = TableInfo.Companion.read(connection, "feeds");
        if (!_infoFeeds.equals(_existingFeeds)) {
          return new RoomOpenDelegate.ValidationResult(false, "feeds(com.zalvavan.iptv.data.FeedEntity).\n"
                  + " Expected:\n" + _infoFeeds + "\n"
                  + " Found:\n" + _existingFeeds);
        }
        // Thirteen columns, as in the catalog DDL. logo, userAgent and referer are the only
        // nullable ones.
        final Map<String, TableInfo.Column> _columnsCatalog = new HashMap<String, TableInfo.Column>(13);
        _columnsCatalog.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCatalog.put("projectId", new TableInfo.Column("projectId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCatalog.put("feedId", new TableInfo.Column("feedId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCatalog.put("channelKey", new TableInfo.Column("channelKey", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCatalog.put("displayName", new TableInfo.Column("displayName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCatalog.put("rawName", new TableInfo.Column("rawName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCatalog.put("category", new TableInfo.Column("category", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCatalog.put("logo", new TableInfo.Column("logo", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCatalog.put("streamUrl", new TableInfo.Column("streamUrl", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCatalog.put("userAgent", new TableInfo.Column("userAgent", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCatalog.put("referer", new TableInfo.Column("referer", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCatalog.put("qualityRank", new TableInfo.Column("qualityRank", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCatalog.put("qualityLabel", new TableInfo.Column("qualityLabel", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // Both FOREIGN KEY clauses of the catalog DDL must appear here, one per parent table. A
        // table on disk with only one of them fails validation.
        final Set<TableInfo.ForeignKey> _foreignKeysCatalog = new HashSet<TableInfo.ForeignKey>(2);
        _foreignKeysCatalog.add(new TableInfo.ForeignKey("projects", "CASCADE", "NO ACTION", Arrays.asList("projectId"), Arrays.asList("id")));
        _foreignKeysCatalog.add(new TableInfo.ForeignKey("feeds", "CASCADE", "NO ACTION", Arrays.asList("feedId"), Arrays.asList("id")));
        final Set<TableInfo.Index> _indicesCatalog = new HashSet<TableInfo.Index>(4);
        _indicesCatalog.add(new TableInfo.Index("index_catalog_projectId", false, Arrays.asList("projectId"), Arrays.asList("ASC")));
        _indicesCatalog.add(new TableInfo.Index("index_catalog_feedId", false, Arrays.asList("feedId"), Arrays.asList("ASC")));
        _indicesCatalog.add(new TableInfo.Index("index_catalog_channelKey", false, Arrays.asList("channelKey"), Arrays.asList("ASC")));
        _indicesCatalog.add(new TableInfo.Index("index_catalog_category", false, Arrays.asList("category"), Arrays.asList("ASC")));
        final TableInfo _infoCatalog = new TableInfo("catalog", _columnsCatalog, _foreignKeysCatalog, _indicesCatalog);
        final TableInfo _existingCatalog = TableInfo.Companion.read(connection, "catalog");
        if (!_infoCatalog.equals(_existingCatalog)) {
          return new RoomOpenDelegate.ValidationResult(false, "catalog(com.zalvavan.iptv.data.CatalogEntity).\n"
                  + " Expected:\n" + _infoCatalog + "\n"
                  + " Found:\n" + _existingCatalog);
        }
        // These are the snake_case names from the channels DDL, the same names ChannelDao_Impl's
        // queries and column lookups use.
        final Map<String, TableInfo.Column> _columnsChannels = new HashMap<String, TableInfo.Column>(7);
        _columnsChannels.put("channel_key", new TableInfo.Column("channel_key", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChannels.put("display_name", new TableInfo.Column("display_name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChannels.put("category", new TableInfo.Column("category", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChannels.put("logo", new TableInfo.Column("logo", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChannels.put("favorite", new TableInfo.Column("favorite", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChannels.put("last_played_at", new TableInfo.Column("last_played_at", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChannels.put("created_at", new TableInfo.Column("created_at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final Set<TableInfo.ForeignKey> _foreignKeysChannels = new HashSet<TableInfo.ForeignKey>(0);
        final Set<TableInfo.Index> _indicesChannels = new HashSet<TableInfo.Index>(1);
        _indicesChannels.add(new TableInfo.Index("index_channels_display_name", false, Arrays.asList("display_name"), Arrays.asList("ASC")));
        final TableInfo _infoChannels = new TableInfo("channels", _columnsChannels, _foreignKeysChannels, _indicesChannels);
        final TableInfo _existingChannels = TableInfo.Companion.read(connection, "channels");
        if (!_infoChannels.equals(_existingChannels)) {
          return new RoomOpenDelegate.ValidationResult(false, "channels(com.zalvavan.iptv.data.ChannelEntity).\n"
                  + " Expected:\n" + _infoChannels + "\n"
                  + " Found:\n" + _existingChannels);
        }
        // Twelve columns, with userAgent, referer and logo as the only nullable ones.
        final Map<String, TableInfo.Column> _columnsSources = new HashMap<String, TableInfo.Column>(12);
        _columnsSources.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSources.put("channelKey", new TableInfo.Column("channelKey", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSources.put("projectId", new TableInfo.Column("projectId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSources.put("feedId", new TableInfo.Column("feedId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSources.put("rawName", new TableInfo.Column("rawName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSources.put("streamUrl", new TableInfo.Column("streamUrl", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSources.put("userAgent", new TableInfo.Column("userAgent", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSources.put("referer", new TableInfo.Column("referer", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSources.put("qualityRank", new TableInfo.Column("qualityRank", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSources.put("qualityLabel", new TableInfo.Column("qualityLabel", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSources.put("logo", new TableInfo.Column("logo", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSources.put("failed", new TableInfo.Column("failed", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // Both sets are empty because the sources DDL declares no foreign keys or indexes. Adding
        // either to the DDL without adding it here fails validation.
        final Set<TableInfo.ForeignKey> _foreignKeysSources = new HashSet<TableInfo.ForeignKey>(0);
        final Set<TableInfo.Index> _indicesSources = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoSources = new TableInfo("sources", _columnsSources, _foreignKeysSources, _indicesSources);
        final TableInfo _existingSources = TableInfo.Companion.read(connection, "sources");
        if (!_infoSources.equals(_existingSources)) {
          return new RoomOpenDelegate.ValidationResult(false, "sources(com.zalvavan.iptv.data.SourceEntity).\n"
                  + " Expected:\n" + _infoSources + "\n"
                  + " Found:\n" + _existingSources);
        }
        // All five tables matched, so the result carries no message.
        return new RoomOpenDelegate.ValidationResult(true, null);
      }
    };
    return _openDelegate;
  }

  @Override
  @NonNull
  protected InvalidationTracker createInvalidationTracker() {
    // Every table is tracked, so each DAO flow re-runs when its table changes.
    final Map<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    // There are no full-text shadow tables and no views, so both maps stay empty and each listed
    // table is tracked under its own name.
    final Map<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "projects","feeds","catalog","channels","sources");
  }

  @Override
  public void clearAllTables() {
    // Deletes the rows of the five entity tables but not room_master_table, so the stored identity
    // hash stays.
    super.performClear(true, "projects", "feeds", "catalog", "channels", "sources");
  }

  @Override
  @NonNull
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    // Maps each DAO interface to the converter classes its implementation asks for.
    // ChannelDao_Impl's list is empty.
    final Map<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(ProjectDao.class, ProjectDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(FeedDao.class, FeedDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(CatalogDao.class, CatalogDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(ChannelDao.class, ChannelDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(SourceDao.class, SourceDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  @NonNull
  public Set<KClass<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecClasses() {
    // Empty, because the schema names no auto-migration spec classes.
    final Set<KClass<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<KClass<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  @Override
  @NonNull
  public List<Migration> createAutoMigrations(
      @NonNull final Map<KClass<? extends AutoMigrationSpec>, ? extends AutoMigrationSpec> autoMigrationSpecs) {
    // Returns an empty list, matching the empty spec set above.
    final List<Migration> _autoMigrations = new ArrayList<Migration>();
    return _autoMigrations;
  }

  // Uses double-checked creation. The unlocked read returns an existing DAO without taking the
  // lock. The second null check inside the lock stops two threads that both saw null from building
  // two DAOs.
  @Override
  public ProjectDao projectDao() {
    if (_projectDao != null) {
      return _projectDao;
    } else {
      synchronized(this) {
        if(_projectDao == null) {
          _projectDao = new ProjectDao_Impl(this);
        }
        return _projectDao;
      }
    }
  }

  // Same once-only creation as projectDao, locking on this database object.
  @Override
  public FeedDao feedDao() {
    if (_feedDao != null) {
      return _feedDao;
    } else {
      synchronized(this) {
        if(_feedDao == null) {
          _feedDao = new FeedDao_Impl(this);
        }
        return _feedDao;
      }
    }
  }

  // Same once-only creation as projectDao.
  @Override
  public CatalogDao catalogDao() {
    if (_catalogDao != null) {
      return _catalogDao;
    } else {
      synchronized(this) {
        if(_catalogDao == null) {
          _catalogDao = new CatalogDao_Impl(this);
        }
        return _catalogDao;
      }
    }
  }

  // Same once-only creation, so every caller shares one ChannelDao_Impl per database.
  @Override
  public ChannelDao channelDao() {
    if (_channelDao != null) {
      return _channelDao;
    } else {
      synchronized(this) {
        if(_channelDao == null) {
          _channelDao = new ChannelDao_Impl(this);
        }
        return _channelDao;
      }
    }
  }

  // Same once-only creation as projectDao.
  @Override
  public SourceDao sourceDao() {
    if (_sourceDao != null) {
      return _sourceDao;
    } else {
      synchronized(this) {
        if(_sourceDao == null) {
          _sourceDao = new SourceDao_Impl(this);
        }
        return _sourceDao;
      }
    }
  }
}
