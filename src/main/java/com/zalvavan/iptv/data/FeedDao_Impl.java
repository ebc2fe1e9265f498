/*
 * Reads and writes rows of the `feeds` table as FeedEntity objects, using a RoomDatabase handed in
 * at construction. Two statement adapters are built once in the constructor. They hold the
 * insert-or-replace and update SQL and bind an entity's five fields to the placeholders, and
 * insert and update pass an entity to them inside a write transaction. Each read method prepares a
 * SELECT, finds column positions by name, turns every row into a FeedEntity and closes the
 * statement in a finally block. observe wraps that same row mapping in a Flow tied to the `feeds`
 * table, and booleans are stored as 1 or 0.
 */
package com.zalvavan.iptv.data;

import androidx.annotation.NonNull;
import androidx.room.EntityDeleteOrUpdateAdapter;
import androidx.room.EntityInsertAdapter;
import androidx.room.RoomDatabase;
import androidx.room.coroutines.FlowUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.SQLiteStatementUtil;
import androidx.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.Flow;

/**
 * Data access for the `feeds` table. Each row belongs to a project through projectId, and deleting
 * the project deletes its feeds (ON DELETE CASCADE).
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class FeedDao_Impl implements FeedDao {
  // Database that every method runs against: suspending calls go through DBUtil.performSuspending
  // and observe goes through FlowUtil.createFlow.
  private final RoomDatabase __db;

  // Built once and reused for every insert; it binds an entity into the INSERT OR REPLACE
  // statement that its createQuery returns.
  private final EntityInsertAdapter<FeedEntity> __insertAdapterOfFeedEntity;

  // Binds six placeholders: the five columns first and then, last, the id used by the WHERE
  // clause.
  private final EntityDeleteOrUpdateAdapter<FeedEntity> __updateAdapterOfFeedEntity;

  // Both adapters are created up front, so each insert or update call only binds values and runs
  // the query.
  public FeedDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertAdapterOfFeedEntity = new EntityInsertAdapter<FeedEntity>() {
      @Override
      @NonNull
      protected String createQuery() {
        // Five placeholders, filled by bind in the same order as the column list.
        return "INSERT OR REPLACE INTO `feeds` (`id`,`projectId`,`name`,`urls`,`enabled`) VALUES (?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SQLiteStatement statement,
          @NonNull final FeedEntity entity) {
        // Placeholders are 1-based and follow the column list: id, projectId, name, urls, enabled.
        // A null text field is bound as SQL NULL, not as an empty string.
        if (entity.getId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindText(1, entity.getId());
        }
        if (entity.getProjectId() == null) {
          statement.bindNull(2);
        } else {
          statement.bindText(2, entity.getProjectId());
        }
        if (entity.getName() == null) {
          statement.bindNull(3);
        } else {
          statement.bindText(3, entity.getName());
        }
        if (entity.getUrls() == null) {
          statement.bindNull(4);
        } else {
          statement.bindText(4, entity.getUrls());
        }
        // enabled is stored as an integer, true as 1 and false as 0, which matches the != 0 test
        // the readers apply.
        final int _tmp = entity.getEnabled() ? 1 : 0;
        statement.bindLong(5, _tmp);
      }
    };
    this.__updateAdapterOfFeedEntity = new EntityDeleteOrUpdateAdapter<FeedEntity>() {
      @Override
      @NonNull
      protected String createQuery() {
        // OR ABORT means a constraint failure stops this statement, backs out its change and
        // throws, so a partial update is never kept.
        return "UPDATE OR ABORT `feeds` SET `id` = ?,`projectId` = ?,`name` = ?,`urls` = ?,`enabled` = ? WHERE `id` = ?";
      }

      @Override
      protected void bind(@NonNull final SQLiteStatement statement,
          @NonNull final FeedEntity entity) {
        // Placeholders 1 to 5 are bound exactly as in the insert adapter, so both write paths
        // store the same encoding.
        if (entity.getId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindText(1, entity.getId());
        }
        if (entity.getProjectId() == null) {
          statement.bindNull(2);
        } else {
          statement.bindText(2, entity.getProjectId());
        }
        if (entity.getName() == null) {
          statement.bindNull(3);
        } else {
          statement.bindText(3, entity.getName());
        }
        if (entity.getUrls() == null) {
          statement.bindNull(4);
        } else {
          statement.bindText(4, entity.getUrls());
        }
        final int _tmp = entity.getEnabled() ? 1 : 0;
        statement.bindLong(5, _tmp);
        // Placeholder 6 is the WHERE key and takes the same id as placeholder 1. SET id = ?
        // therefore rewrites the id to its own value, and an update can never move a row to a new
        // id.
        if (entity.getId() == null) {
          statement.bindNull(6);
        } else {
          statement.bindText(6, entity.getId());
        }
      }
    };
  }

  // OR REPLACE deletes a row with the same id before writing the new one. With foreign keys on,
  // that delete also cascades to the catalog rows of the feed.
  @Override
  public Object insert(final FeedEntity entity, final Continuation<? super Unit> $completion) {
    // A null entity throws at once, before any connection is taken.
    if (entity == null) throw new NullPointerException();
    // The flags ask for a writable connection inside a transaction: the write commits when the
    // lambda returns and rolls back if it throws.
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      __insertAdapterOfFeedEntity.insert(_connection, entity);
      return Unit.INSTANCE;
    }, $completion);
  }

  // Matches on id, so an unknown id changes nothing.
  @Override
  public Object update(final FeedEntity entity, final Continuation<? super Unit> $completion) {
    if (entity == null) throw new NullPointerException();
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      // handle works out the number of changed rows, but that count is dropped here, so callers
      // are not told whether the id was found.
      __updateAdapterOfFeedEntity.handle(_connection, entity);
      return Unit.INSTANCE;
    }, $completion);
  }

  // Re-runs after every change to `feeds`.
  @Override
  @NonNull
  public Flow<List<FeedEntity>> observe() {
    // Sorted by projectId and then by name, so each project's feeds stay together. For example,
    // rows (p2, A), (p1, Z) and (p1, B) come out as p1/B, p1/Z, p2/A.
    final String _sql = "SELECT * FROM feeds ORDER BY projectId, name";
    // false means the query is not wrapped in a transaction; the table array names `feeds` as the
    // table whose changes start a fresh run and a new list.
    return FlowUtil.createFlow(__db, false, new String[] {"feeds"}, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        // Column positions are looked up by name once per run, so the mapping does not depend on
        // the column order of SELECT *; a missing column throws.
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfProjectId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "projectId");
        final int _columnIndexOfName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "name");
        final int _columnIndexOfUrls = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "urls");
        final int _columnIndexOfEnabled = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "enabled");
        final List<FeedEntity> _result = new ArrayList<FeedEntity>();
        // step returns false after the last row, so an empty table gives an empty list, never
        // null.
        while (_stmt.step()) {
          final FeedEntity _item;
          final String _tmpId;
          if (_stmt.isNull(_columnIndexOfId)) {
            _tmpId = null;
          } else {
            _tmpId = _stmt.getText(_columnIndexOfId);
          }
          final String _tmpProjectId;
          if (_stmt.isNull(_columnIndexOfProjectId)) {
            _tmpProjectId = null;
          } else {
            _tmpProjectId = _stmt.getText(_columnIndexOfProjectId);
          }
          final String _tmpName;
          if (_stmt.isNull(_columnIndexOfName)) {
            _tmpName = null;
          } else {
            _tmpName = _stmt.getText(_columnIndexOfName);
          }
          final String _tmpUrls;
          if (_stmt.isNull(_columnIndexOfUrls)) {
            _tmpUrls = null;
          } else {
            _tmpUrls = _stmt.getText(_columnIndexOfUrls);
          }
          final boolean _tmpEnabled;
          final int _tmp;
          // The stored integer is read as a long and narrowed to int, and any nonzero value reads
          // as true.
          _tmp = (int) (_stmt.getLong(_columnIndexOfEnabled));
          _tmpEnabled = _tmp != 0;
          _item = new FeedEntity(_tmpId,_tmpProjectId,_tmpName,_tmpUrls,_tmpEnabled);
          _result.add(_item);
        }
        return _result;
      } finally {
        // Closing in finally releases the prepared statement even when a lookup or a read throws.
        _stmt.close();
      }
    });
  }

  @Override
  public Object all(final Continuation<? super List<FeedEntity>> $completion) {
    // Unlike observe, there is no ORDER BY here, so the query does not fix the row order.
    final String _sql = "SELECT * FROM feeds";
    // The flags ask for a read-only connection with no transaction; the list is returned through
    // the continuation.
    return DBUtil.performSuspending(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfProjectId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "projectId");
        final int _columnIndexOfName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "name");
        final int _columnIndexOfUrls = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "urls");
        final int _columnIndexOfEnabled = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "enabled");
        final List<FeedEntity> _result = new ArrayList<FeedEntity>();
        while (_stmt.step()) {
          final FeedEntity _item;
          final String _tmpId;
          if (_stmt.isNull(_columnIndexOfId)) {
            _tmpId = null;
          } else {
            _tmpId = _stmt.getText(_columnIndexOfId);
          }
          final String _tmpProjectId;
          if (_stmt.isNull(_columnIndexOfProjectId)) {
            _tmpProjectId = null;
          } else {
            _tmpProjectId = _stmt.getText(_columnIndexOfProjectId);
          }
          final String _tmpName;
          if (_stmt.isNull(_columnIndexOfName)) {
            _tmpName = null;
          } else {
            _tmpName = _stmt.getText(_columnIndexOfName);
          }
          final String _tmpUrls;
          if (_stmt.isNull(_columnIndexOfUrls)) {
            _tmpUrls = null;
          } else {
            _tmpUrls = _stmt.getText(_columnIndexOfUrls);
          }
          final boolean _tmpEnabled;
          final int _tmp;
          _tmp = (int) (_stmt.getLong(_columnIndexOfEnabled));
          _tmpEnabled = _tmp != 0;
          _item = new FeedEntity(_tmpId,_tmpProjectId,_tmpName,_tmpUrls,_tmpEnabled);
          _result.add(_item);
        }
        return _result;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  @Override
  public Object forProject(final String projectId,
      final Continuation<? super List<FeedEntity>> $completion) {
    // Ordered by name only, because every matched row shares the same projectId.
    final String _sql = "SELECT * FROM feeds WHERE projectId = ? ORDER BY name";
    return DBUtil.performSuspending(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        // A null projectId binds SQL NULL, and projectId = NULL is never true, so the result is an
        // empty list.
        if (projectId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, projectId);
        }
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfProjectId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "projectId");
        final int _columnIndexOfName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "name");
        final int _columnIndexOfUrls = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "urls");
        final int _columnIndexOfEnabled = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "enabled");
        final List<FeedEntity> _result = new ArrayList<FeedEntity>();
        while (_stmt.step()) {
          final FeedEntity _item;
          final String _tmpId;
          if (_stmt.isNull(_columnIndexOfId)) {
            _tmpId = null;
          } else {
            _tmpId = _stmt.getText(_columnIndexOfId);
          }
          final String _tmpProjectId;
          if (_stmt.isNull(_columnIndexOfProjectId)) {
            _tmpProjectId = null;
          } else {
            _tmpProjectId = _stmt.getText(_columnIndexOfProjectId);
          }
          final String _tmpName;
          if (_stmt.isNull(_columnIndexOfName)) {
            _tmpName = null;
          } else {
            _tmpName = _stmt.getText(_columnIndexOfName);
          }
          final String _tmpUrls;
          if (_stmt.isNull(_columnIndexOfUrls)) {
            _tmpUrls = null;
          } else {
            _tmpUrls = _stmt.getText(_columnIndexOfUrls);
          }
          final boolean _tmpEnabled;
          final int _tmp;
          _tmp = (int) (_stmt.getLong(_columnIndexOfEnabled));
          _tmpEnabled = _tmp != 0;
          _item = new FeedEntity(_tmpId,_tmpProjectId,_tmpName,_tmpUrls,_tmpEnabled);
          _result.add(_item);
        }
        return _result;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  @Override
  public Object get(final String id, final Continuation<? super FeedEntity> $completion) {
    // Only the first row, if there is one, is turned into an entity.
    final String _sql = "SELECT * FROM feeds WHERE id = ?";
    return DBUtil.performSuspending(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        // A null id binds NULL, which matches no row, so get returns null.
        if (id == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, id);
        }
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfProjectId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "projectId");
        final int _columnIndexOfName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "name");
        final int _columnIndexOfUrls = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "urls");
        final int _columnIndexOfEnabled = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "enabled");
        final FeedEntity _result;
        // A single step instead of a loop: with no row the result is null, otherwise the first row
        // is mapped.
        if (_stmt.step()) {
          final String _tmpId;
          if (_stmt.isNull(_columnIndexOfId)) {
            _tmpId = null;
          } else {
            _tmpId = _stmt.getText(_columnIndexOfId);
          }
          final String _tmpProjectId;
          if (_stmt.isNull(_columnIndexOfProjectId)) {
            _tmpProjectId = null;
          } else {
            _tmpProjectId = _stmt.getText(_columnIndexOfProjectId);
          }
          final String _tmpName;
          if (_stmt.isNull(_columnIndexOfName)) {
            _tmpName = null;
          } else {
            _tmpName = _stmt.getText(_columnIndexOfName);
          }
          final String _tmpUrls;
          if (_stmt.isNull(_columnIndexOfUrls)) {
            _tmpUrls = null;
          } else {
            _tmpUrls = _stmt.getText(_columnIndexOfUrls);
          }
          final boolean _tmpEnabled;
          final int _tmp;
          _tmp = (int) (_stmt.getLong(_columnIndexOfEnabled));
          _tmpEnabled = _tmp != 0;
          _result = new FeedEntity(_tmpId,_tmpProjectId,_tmpName,_tmpUrls,_tmpEnabled);
        } else {
          _result = null;
        }
        return _result;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // Writes only the enabled column.
  @Override
  public Object setEnabled(final String id, final boolean enabled,
      final Continuation<? super Unit> $completion) {
    // The other columns keep their values, and the row must already exist for anything to change.
    final String _sql = "UPDATE feeds SET enabled = ? WHERE id = ?";
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        // Bound as 1 or 0, the same encoding the adapters use.
        final int _tmp = enabled ? 1 : 0;
        _stmt.bindLong(_argIndex, _tmp);
        _argIndex = 2;
        if (id == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, id);
        }
        // One step runs the UPDATE; a missing or null id updates no row and raises no error.
        _stmt.step();
        return Unit.INSTANCE;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // Returns an empty list because every column maps directly to String or boolean, so no type
  // converter is needed.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
