/*
 * Stores and reads rows of the `sources` table through a Room database, mapping each row to and
 * from a `SourceEntity` of twelve columns. Writes go through `DBUtil.performSuspending` as
 * suspending calls run in a write transaction, while one-shot reads run on a read-only connection
 * without a transaction. Two methods return a `Flow` instead, which Room re-runs and re-emits
 * whenever the `sources` table is invalidated by a write, so inserts, updates and deletes made
 * here show up in those streams. The insert adapter and each query read columns by name, so the
 * column list in the insert SQL, the bind positions and the entity constructor order must stay in
 * step.
 */
package com.zalvavan.iptv.data;

import androidx.annotation.NonNull;
import androidx.room.EntityInsertAdapter;
import androidx.room.RoomDatabase;
import androidx.room.coroutines.FlowUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.SQLiteConnectionUtil;
import androidx.room.util.SQLiteStatementUtil;
import androidx.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.Flow;

/**
 * Implements `SourceDao` on top of one `RoomDatabase`; every method prepares its own statement on
 * the connection Room hands in and closes it before returning, so no statement outlives a call.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class SourceDao_Impl implements SourceDao {
  // The database every query and write runs against; passed to `DBUtil` and `FlowUtil`, which pick
  // the connection and transaction for each call.
  private final RoomDatabase __db;

  // Built once in the constructor and reused by `insertAll`; it holds the insert SQL and the rule
  // for binding one entity to it.
  private final EntityInsertAdapter<SourceEntity> __insertAdapterOfSourceEntity;

  // Keeps the database and builds the insert adapter; no query runs here, so construction does no
  // I/O.
  public SourceDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertAdapterOfSourceEntity = new EntityInsertAdapter<SourceEntity>() {
      @Override
      @NonNull
      protected String createQuery() {
        // The twelve `?` placeholders map one-to-one, in order, onto the column list, and `bind`
        // below fills them by position 1 to 12. With OR REPLACE, a new row that clashes with an
        // existing row on a unique or primary key deletes that row and stores the new one instead
        // of failing, so re-inserting the same id overwrites it.
        return "INSERT OR REPLACE INTO `sources` (`id`,`channelKey`,`projectId`,`feedId`,`rawName`,`streamUrl`,`userAgent`,`referer`,`qualityRank`,`qualityLabel`,`logo`,`failed`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      // Fills the twelve placeholders for one entity; positions must follow the column list in
      // `createQuery`, e.g. position 6 is `streamUrl` because it is the sixth listed column.
      @Override
      protected void bind(@NonNull final SQLiteStatement statement,
          @NonNull final SourceEntity entity) {
        // Each text field is checked for null first, because `bindText` takes a non-null string; a
        // null field is stored as SQL NULL instead.
        if (entity.getId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindText(1, entity.getId());
        }
        if (entity.getChannelKey() == null) {
          statement.bindNull(2);
        } else {
          statement.bindText(2, entity.getChannelKey());
        }
        if (entity.getProjectId() == null) {
          statement.bindNull(3);
        } else {
          statement.bindText(3, entity.getProjectId());
        }
        if (entity.getFeedId() == null) {
          statement.bindNull(4);
        } else {
          statement.bindText(4, entity.getFeedId());
        }
        if (entity.getRawName() == null) {
          statement.bindNull(5);
        } else {
          statement.bindText(5, entity.getRawName());
        }
        if (entity.getStreamUrl() == null) {
          statement.bindNull(6);
        } else {
          statement.bindText(6, entity.getStreamUrl());
        }
        if (entity.getUserAgent() == null) {
          statement.bindNull(7);
        } else {
          statement.bindText(7, entity.getUserAgent());
        }
        if (entity.getReferer() == null) {
          statement.bindNull(8);
        } else {
          statement.bindText(8, entity.getReferer());
        }
        // `qualityRank` is a primitive int, so it cannot be null and is widened to a long with no
        // null check.
        statement.bindLong(9, entity.getQualityRank());
        if (entity.getQualityLabel() == null) {
          statement.bindNull(10);
        } else {
          statement.bindText(10, entity.getQualityLabel());
        }
        if (entity.getLogo() == null) {
          statement.bindNull(11);
        } else {
          statement.bindText(11, entity.getLogo());
        }
        // SQLite has no boolean type, so `failed` is stored as the integer 1 for true and 0 for
        // false; the readers below turn any non-zero value back into true.
        final int _tmp = entity.getFailed() ? 1 : 0;
        statement.bindLong(12, _tmp);
      }
    };
  }

  // Inserts or replaces every entity in the list, all inside one write transaction, so either the
  // whole batch is stored or, if a statement fails, none of it is.
  @Override
  public Object insertAll(final List<SourceEntity> items,
      final Continuation<? super Unit> $completion) {
    // A null list fails fast with a `NullPointerException` before any database work starts; an
    // empty list reaches the adapter and stores nothing.
    if (items == null) throw new NullPointerException();
    // The flags are read-only false and in-transaction true, so the batch runs on a writer
    // connection inside one transaction; Room then marks `sources` as changed, which re-runs the
    // two flows below.
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      __insertAdapterOfSourceEntity.insert(_connection, items);
      return Unit.INSTANCE;
    }, $completion);
  }

  // Streams the whole table as a list of entities, emitting a fresh list each time `sources`
  // changes; an empty table emits an empty list, not null.
  @Override
  @NonNull
  public Flow<List<SourceEntity>> observe() {
    final String _sql = "SELECT * FROM sources";
    // The table name array tells Room which table to watch; any write to `sources` through this
    // database re-runs the lambda and emits the new result.
    return FlowUtil.createFlow(__db, false, new String[] {"sources"}, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        // Columns are looked up by name, so the order of `SELECT *` does not matter; if a column
        // is missing from the table, the lookup throws instead of reading the wrong field.
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfChannelKey = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "channelKey");
        final int _columnIndexOfProjectId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "projectId");
        final int _columnIndexOfFeedId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "feedId");
        final int _columnIndexOfRawName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "rawName");
        final int _columnIndexOfStreamUrl = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "streamUrl");
        final int _columnIndexOfUserAgent = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "userAgent");
        final int _columnIndexOfReferer = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "referer");
        final int _columnIndexOfQualityRank = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "qualityRank");
        final int _columnIndexOfQualityLabel = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "qualityLabel");
        final int _columnIndexOfLogo = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "logo");
        final int _columnIndexOfFailed = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "failed");
        final List<SourceEntity> _result = new ArrayList<SourceEntity>();
        // `step` returns true once per row and false after the last, so the list grows by one
        // entity per row and keeps the database's row order, which is unspecified without ORDER
        // BY.
        while (_stmt.step()) {
          final SourceEntity _item;
          final String _tmpId;
          if (_stmt.isNull(_columnIndexOfId)) {
            _tmpId = null;
          } else {
            _tmpId = _stmt.getText(_columnIndexOfId);
          }
          final String _tmpChannelKey;
          if (_stmt.isNull(_columnIndexOfChannelKey)) {
            _tmpChannelKey = null;
          } else {
            _tmpChannelKey = _stmt.getText(_columnIndexOfChannelKey);
          }
          final String _tmpProjectId;
          if (_stmt.isNull(_columnIndexOfProjectId)) {
            _tmpProjectId = null;
          } else {
            _tmpProjectId = _stmt.getText(_columnIndexOfProjectId);
          }
          final String _tmpFeedId;
          if (_stmt.isNull(_columnIndexOfFeedId)) {
            _tmpFeedId = null;
          } else {
            _tmpFeedId = _stmt.getText(_columnIndexOfFeedId);
          }
          final String _tmpRawName;
          if (_stmt.isNull(_columnIndexOfRawName)) {
            _tmpRawName = null;
          } else {
            _tmpRawName = _stmt.getText(_columnIndexOfRawName);
          }
          final String _tmpStreamUrl;
          if (_stmt.isNull(_columnIndexOfStreamUrl)) {
            _tmpStreamUrl = null;
          } else {
            _tmpStreamUrl = _stmt.getText(_columnIndexOfStreamUrl);
          }
          final String _tmpUserAgent;
          if (_stmt.isNull(_columnIndexOfUserAgent)) {
            _tmpUserAgent = null;
          } else {
            _tmpUserAgent = _stmt.getText(_columnIndexOfUserAgent);
          }
          final String _tmpReferer;
          if (_stmt.isNull(_columnIndexOfReferer)) {
            _tmpReferer = null;
          } else {
            _tmpReferer = _stmt.getText(_columnIndexOfReferer);
          }
          final int _tmpQualityRank;
          // The stored integer is read as a long and cast to int; a value outside the int range
          // would be truncated to its low 32 bits.
          _tmpQualityRank = (int) (_stmt.getLong(_columnIndexOfQualityRank));
          final String _tmpQualityLabel;
          if (_stmt.isNull(_columnIndexOfQualityLabel)) {
            _tmpQualityLabel = null;
          } else {
            _tmpQualityLabel = _stmt.getText(_columnIndexOfQualityLabel);
          }
          final String _tmpLogo;
          if (_stmt.isNull(_columnIndexOfLogo)) {
            _tmpLogo = null;
          } else {
            _tmpLogo = _stmt.getText(_columnIndexOfLogo);
          }
          final boolean _tmpFailed;
          final int _tmp;
          // Any non-zero stored value reads as failed; for example 1 becomes true and 0 becomes
          // false.
          _tmp = (int) (_stmt.getLong(_columnIndexOfFailed));
          _tmpFailed = _tmp != 0;
          _item = new SourceEntity(_tmpId,_tmpChannelKey,_tmpProjectId,_tmpFeedId,_tmpRawName,_tmpStreamUrl,_tmpUserAgent,_tmpReferer,_tmpQualityRank,_tmpQualityLabel,_tmpLogo,_tmpFailed);
          _result.add(_item);
        }
        return _result;
      } finally {
        // Closing in `finally` releases the statement even when a column lookup or read throws, so
        // a failed query does not hold it open.
        _stmt.close();
      }
    });
  }

  // Streams the distinct `channelKey` values in the table, re-emitting when `sources` changes;
  // each key appears once however many rows share it.
  @Override
  @NonNull
  public Flow<List<String>> observeSavedKeys() {
    // DISTINCT folds duplicate keys: rows with keys a, a and b give the list [a, b] in no
    // guaranteed order; rows whose key is NULL add one null entry.
    final String _sql = "SELECT DISTINCT channelKey FROM sources";
    return FlowUtil.createFlow(__db, false, new String[] {"sources"}, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        final List<String> _result = new ArrayList<String>();
        while (_stmt.step()) {
          final String _item;
          // The query has a single column, so it is read by index 0 rather than by name.
          if (_stmt.isNull(0)) {
            _item = null;
          } else {
            _item = _stmt.getText(0);
          }
          _result.add(_item);
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  // Returns every row whose `projectId` equals the argument, as a one-shot suspending read with
  // the same row-to-entity mapping as `observe`.
  @Override
  public Object forProject(final String projectId,
      final Continuation<? super List<SourceEntity>> $completion) {
    final String _sql = "SELECT * FROM sources WHERE projectId = ?";
    // Read-only true and in-transaction false: the query runs on a reader connection and does not
    // block writers.
    return DBUtil.performSuspending(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        // A null argument is bound as SQL NULL, and `projectId = NULL` is never true in SQL, so a
        // null id returns an empty list rather than rows with a NULL `projectId`.
        if (projectId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, projectId);
        }
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfChannelKey = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "channelKey");
        final int _columnIndexOfProjectId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "projectId");
        final int _columnIndexOfFeedId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "feedId");
        final int _columnIndexOfRawName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "rawName");
        final int _columnIndexOfStreamUrl = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "streamUrl");
        final int _columnIndexOfUserAgent = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "userAgent");
        final int _columnIndexOfReferer = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "referer");
        final int _columnIndexOfQualityRank = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "qualityRank");
        final int _columnIndexOfQualityLabel = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "qualityLabel");
        final int _columnIndexOfLogo = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "logo");
        final int _columnIndexOfFailed = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "failed");
        final List<SourceEntity> _result = new ArrayList<SourceEntity>();
        while (_stmt.step()) {
          final SourceEntity _item;
          final String _tmpId;
          if (_stmt.isNull(_columnIndexOfId)) {
            _tmpId = null;
          } else {
            _tmpId = _stmt.getText(_columnIndexOfId);
          }
          final String _tmpChannelKey;
          if (_stmt.isNull(_columnIndexOfChannelKey)) {
            _tmpChannelKey = null;
          } else {
            _tmpChannelKey = _stmt.getText(_columnIndexOfChannelKey);
          }
          final String _tmpProjectId;
          if (_stmt.isNull(_columnIndexOfProjectId)) {
            _tmpProjectId = null;
          } else {
            _tmpProjectId = _stmt.getText(_columnIndexOfProjectId);
          }
          final String _tmpFeedId;
          if (_stmt.isNull(_columnIndexOfFeedId)) {
            _tmpFeedId = null;
          } else {
            _tmpFeedId = _stmt.getText(_columnIndexOfFeedId);
          }
          final String _tmpRawName;
          if (_stmt.isNull(_columnIndexOfRawName)) {
            _tmpRawName = null;
          } else {
            _tmpRawName = _stmt.getText(_columnIndexOfRawName);
          }
          final String _tmpStreamUrl;
          if (_stmt.isNull(_columnIndexOfStreamUrl)) {
            _tmpStreamUrl = null;
          } else {
            _tmpStreamUrl = _stmt.getText(_columnIndexOfStreamUrl);
          }
          final String _tmpUserAgent;
          if (_stmt.isNull(_columnIndexOfUserAgent)) {
            _tmpUserAgent = null;
          } else {
            _tmpUserAgent = _stmt.getText(_columnIndexOfUserAgent);
          }
          final String _tmpReferer;
          if (_stmt.isNull(_columnIndexOfReferer)) {
            _tmpReferer = null;
          } else {
            _tmpReferer = _stmt.getText(_columnIndexOfReferer);
          }
          final int _tmpQualityRank;
          _tmpQualityRank = (int) (_stmt.getLong(_columnIndexOfQualityRank));
          final String _tmpQualityLabel;
          if (_stmt.isNull(_columnIndexOfQualityLabel)) {
            _tmpQualityLabel = null;
          } else {
            _tmpQualityLabel = _stmt.getText(_columnIndexOfQualityLabel);
          }
          final String _tmpLogo;
          if (_stmt.isNull(_columnIndexOfLogo)) {
            _tmpLogo = null;
          } else {
            _tmpLogo = _stmt.getText(_columnIndexOfLogo);
          }
          final boolean _tmpFailed;
          final int _tmp;
          _tmp = (int) (_stmt.getLong(_columnIndexOfFailed));
          _tmpFailed = _tmp != 0;
          _item = new SourceEntity(_tmpId,_tmpChannelKey,_tmpProjectId,_tmpFeedId,_tmpRawName,_tmpStreamUrl,_tmpUserAgent,_tmpReferer,_tmpQualityRank,_tmpQualityLabel,_tmpLogo,_tmpFailed);
          _result.add(_item);
        }
        return _result;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // Returns every row whose `channelKey` equals the given key, read once on a reader connection;
  // as with `forProject`, a null key binds NULL and matches nothing, giving an empty list.
  @Override
  public Object forChannel(final String key,
      final Continuation<? super List<SourceEntity>> $completion) {
    final String _sql = "SELECT * FROM sources WHERE channelKey = ?";
    return DBUtil.performSuspending(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (key == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, key);
        }
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfChannelKey = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "channelKey");
        final int _columnIndexOfProjectId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "projectId");
        final int _columnIndexOfFeedId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "feedId");
        final int _columnIndexOfRawName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "rawName");
        final int _columnIndexOfStreamUrl = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "streamUrl");
        final int _columnIndexOfUserAgent = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "userAgent");
        final int _columnIndexOfReferer = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "referer");
        final int _columnIndexOfQualityRank = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "qualityRank");
        final int _columnIndexOfQualityLabel = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "qualityLabel");
        final int _columnIndexOfLogo = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "logo");
        final int _columnIndexOfFailed = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "failed");
        final List<SourceEntity> _result = new ArrayList<SourceEntity>();
        while (_stmt.step()) {
          final SourceEntity _item;
          final String _tmpId;
          if (_stmt.isNull(_columnIndexOfId)) {
            _tmpId = null;
          } else {
            _tmpId = _stmt.getText(_columnIndexOfId);
          }
          final String _tmpChannelKey;
          if (_stmt.isNull(_columnIndexOfChannelKey)) {
            _tmpChannelKey = null;
          } else {
            _tmpChannelKey = _stmt.getText(_columnIndexOfChannelKey);
          }
          final String _tmpProjectId;
          if (_stmt.isNull(_columnIndexOfProjectId)) {
            _tmpProjectId = null;
          } else {
            _tmpProjectId = _stmt.getText(_columnIndexOfProjectId);
          }
          final String _tmpFeedId;
          if (_stmt.isNull(_columnIndexOfFeedId)) {
            _tmpFeedId = null;
          } else {
            _tmpFeedId = _stmt.getText(_columnIndexOfFeedId);
          }
          final String _tmpRawName;
          if (_stmt.isNull(_columnIndexOfRawName)) {
            _tmpRawName = null;
          } else {
            _tmpRawName = _stmt.getText(_columnIndexOfRawName);
          }
          final String _tmpStreamUrl;
          if (_stmt.isNull(_columnIndexOfStreamUrl)) {
            _tmpStreamUrl = null;
          } else {
            _tmpStreamUrl = _stmt.getText(_columnIndexOfStreamUrl);
          }
          final String _tmpUserAgent;
          if (_stmt.isNull(_columnIndexOfUserAgent)) {
            _tmpUserAgent = null;
          } else {
            _tmpUserAgent = _stmt.getText(_columnIndexOfUserAgent);
          }
          final String _tmpReferer;
          if (_stmt.isNull(_columnIndexOfReferer)) {
            _tmpReferer = null;
          } else {
            _tmpReferer = _stmt.getText(_columnIndexOfReferer);
          }
          final int _tmpQualityRank;
          _tmpQualityRank = (int) (_stmt.getLong(_columnIndexOfQualityRank));
          final String _tmpQualityLabel;
          if (_stmt.isNull(_columnIndexOfQualityLabel)) {
            _tmpQualityLabel = null;
          } else {
            _tmpQualityLabel = _stmt.getText(_columnIndexOfQualityLabel);
          }
          final String _tmpLogo;
          if (_stmt.isNull(_columnIndexOfLogo)) {
            _tmpLogo = null;
          } else {
            _tmpLogo = _stmt.getText(_columnIndexOfLogo);
          }
          final boolean _tmpFailed;
          final int _tmp;
          _tmp = (int) (_stmt.getLong(_columnIndexOfFailed));
          _tmpFailed = _tmp != 0;
          _item = new SourceEntity(_tmpId,_tmpChannelKey,_tmpProjectId,_tmpFeedId,_tmpRawName,_tmpStreamUrl,_tmpUserAgent,_tmpReferer,_tmpQualityRank,_tmpQualityLabel,_tmpLogo,_tmpFailed);
          _result.add(_item);
        }
        return _result;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // Reads the whole table once and returns it, the same rows `observe` emits but as a single
  // suspending result instead of a stream.
  @Override
  public Object all(final Continuation<? super List<SourceEntity>> $completion) {
    final String _sql = "SELECT * FROM sources";
    return DBUtil.performSuspending(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfChannelKey = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "channelKey");
        final int _columnIndexOfProjectId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "projectId");
        final int _columnIndexOfFeedId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "feedId");
        final int _columnIndexOfRawName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "rawName");
        final int _columnIndexOfStreamUrl = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "streamUrl");
        final int _columnIndexOfUserAgent = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "userAgent");
        final int _columnIndexOfReferer = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "referer");
        final int _columnIndexOfQualityRank = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "qualityRank");
        final int _columnIndexOfQualityLabel = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "qualityLabel");
        final int _columnIndexOfLogo = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "logo");
        final int _columnIndexOfFailed = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "failed");
        final List<SourceEntity> _result = new ArrayList<SourceEntity>();
        while (_stmt.step()) {
          final SourceEntity _item;
          final String _tmpId;
          if (_stmt.isNull(_columnIndexOfId)) {
            _tmpId = null;
          } else {
            _tmpId = _stmt.getText(_columnIndexOfId);
          }
          final String _tmpChannelKey;
          if (_stmt.isNull(_columnIndexOfChannelKey)) {
            _tmpChannelKey = null;
          } else {
            _tmpChannelKey = _stmt.getText(_columnIndexOfChannelKey);
          }
          final String _tmpProjectId;
          if (_stmt.isNull(_columnIndexOfProjectId)) {
            _tmpProjectId = null;
          } else {
            _tmpProjectId = _stmt.getText(_columnIndexOfProjectId);
          }
          final String _tmpFeedId;
          if (_stmt.isNull(_columnIndexOfFeedId)) {
            _tmpFeedId = null;
          } else {
            _tmpFeedId = _stmt.getText(_columnIndexOfFeedId);
          }
          final String _tmpRawName;
          if (_stmt.isNull(_columnIndexOfRawName)) {
            _tmpRawName = null;
          } else {
            _tmpRawName = _stmt.getText(_columnIndexOfRawName);
          }
          final String _tmpStreamUrl;
          if (_stmt.isNull(_columnIndexOfStreamUrl)) {
            _tmpStreamUrl = null;
          } else {
            _tmpStreamUrl = _stmt.getText(_columnIndexOfStreamUrl);
          }
          final String _tmpUserAgent;
          if (_stmt.isNull(_columnIndexOfUserAgent)) {
            _tmpUserAgent = null;
          } else {
            _tmpUserAgent = _stmt.getText(_columnIndexOfUserAgent);
          }
          final String _tmpReferer;
          if (_stmt.isNull(_columnIndexOfReferer)) {
            _tmpReferer = null;
          } else {
            _tmpReferer = _stmt.getText(_columnIndexOfReferer);
          }
          final int _tmpQualityRank;
          _tmpQualityRank = (int) (_stmt.getLong(_columnIndexOfQualityRank));
          final String _tmpQualityLabel;
          if (_stmt.isNull(_columnIndexOfQualityLabel)) {
            _tmpQualityLabel = null;
          } else {
            _tmpQualityLabel = _stmt.getText(_columnIndexOfQualityLabel);
          }
          final String _tmpLogo;
          if (_stmt.isNull(_columnIndexOfLogo)) {
            _tmpLogo = null;
          } else {
            _tmpLogo = _stmt.getText(_columnIndexOfLogo);
          }
          final boolean _tmpFailed;
          final int _tmp;
          _tmp = (int) (_stmt.getLong(_columnIndexOfFailed));
          _tmpFailed = _tmp != 0;
          _item = new SourceEntity(_tmpId,_tmpChannelKey,_tmpProjectId,_tmpFeedId,_tmpRawName,_tmpStreamUrl,_tmpUserAgent,_tmpReferer,_tmpQualityRank,_tmpQualityLabel,_tmpLogo,_tmpFailed);
          _result.add(_item);
        }
        return _result;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // Deletes every row with the given `projectId` in a write transaction; a null id binds NULL and,
  // since `= NULL` never matches, deletes nothing.
  @Override
  public Object deleteProject(final String projectId,
      final Continuation<? super Unit> $completion) {
    final String _sql = "DELETE FROM sources WHERE projectId = ?";
    // Runs as a write inside a transaction so the delete is atomic and the watched `sources` table
    // is flagged for the flows.
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (projectId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, projectId);
        }
        // One `step` runs the whole DELETE; its boolean result is ignored because a DELETE returns
        // no rows.
        _stmt.step();
        return Unit.INSTANCE;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // Deletes the single row with the given id, or nothing if no row matches or the id is null.
  @Override
  public Object delete(final String id, final Continuation<? super Unit> $completion) {
    final String _sql = "DELETE FROM sources WHERE id = ?";
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (id == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, id);
        }
        _stmt.step();
        return Unit.INSTANCE;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // Sets `failed` to 1 on the row with the given id; this is the value `deleteAllFailed` and
  // `deleteFailed` select on, and the readers report it as true. An unknown or null id changes no
  // row.
  @Override
  public Object markFailed(final String id, final Continuation<? super Unit> $completion) {
    final String _sql = "UPDATE sources SET failed = 1 WHERE id = ?";
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (id == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, id);
        }
        _stmt.step();
        return Unit.INSTANCE;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // Sets `failed` back to 0 for one row, the reverse of `markFailed`; other rows keep their flags.
  @Override
  public Object clearFailed(final String id, final Continuation<? super Unit> $completion) {
    final String _sql = "UPDATE sources SET failed = 0 WHERE id = ?";
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (id == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, id);
        }
        _stmt.step();
        return Unit.INSTANCE;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // Resets `failed` to 0 on every row in the table, with no WHERE clause, in one statement inside
  // a write transaction.
  @Override
  public Object clearAllFailed(final Continuation<? super Unit> $completion) {
    final String _sql = "UPDATE sources SET failed = 0";
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        _stmt.step();
        return Unit.INSTANCE;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // Deletes every row whose `failed` column is exactly 1 and returns how many rows went.
  @Override
  public Object deleteAllFailed(final Continuation<? super Integer> $completion) {
    final String _sql = "DELETE FROM sources WHERE failed = 1";
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        _stmt.step();
        // Reads the changed-row count from the same connection right after `step`, so it counts
        // the rows this DELETE removed, e.g. 3 when three rows were flagged; it must follow `step`
        // on this connection to report this statement.
        return SQLiteConnectionUtil.getTotalChangedRows(_connection);
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // Deletes the failed rows of one channel only and returns how many were removed; rows of that
  // channel with `failed` = 0 stay.
  @Override
  public Object deleteFailed(final String key, final Continuation<? super Integer> $completion) {
    // Both conditions must hold, so a row is removed only when it is flagged 1 and its
    // `channelKey` equals the argument; a null key matches no row and the count is 0.
    final String _sql = "DELETE FROM sources WHERE failed = 1 AND channelKey = ?";
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (key == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, key);
        }
        _stmt.step();
        return SQLiteConnectionUtil.getTotalChangedRows(_connection);
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // Lists the type converter classes this DAO needs; it is empty because every column maps
  // directly to text or an integer.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
