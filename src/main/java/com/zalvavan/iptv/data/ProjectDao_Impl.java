/*
 * Reads and writes rows of the `projects` table as ProjectEntity objects, using a RoomDatabase
 * given at construction. insert and update go through two statement adapters created once in the
 * constructor, which bind the entity's ten fields in column order. setEnabled and delete each
 * prepare their own one-off statement instead. Every write runs inside a transaction and every
 * read on a read-only connection; each one prepares a statement, maps rows by column name and
 * closes the statement in finally. observe gives the same mapping and order as all but as a Flow
 * that re-queries on changes, and enabledIds returns only the ids of enabled rows.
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
 * Data access for the `projects` table. Deleting a project cascades to its feeds and catalog rows
 * through their foreign keys.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class ProjectDao_Impl implements ProjectDao {
  // Database that every method runs against, through DBUtil.performSuspending for one-shot calls
  // and FlowUtil.createFlow for observe.
  private final RoomDatabase __db;

  // Reused for every insert; it binds an entity into the INSERT OR ABORT statement from its
  // createQuery.
  private final EntityInsertAdapter<ProjectEntity> __insertAdapterOfProjectEntity;

  // Binds eleven placeholders: the ten columns, then the id again for the WHERE clause.
  private final EntityDeleteOrUpdateAdapter<ProjectEntity> __updateAdapterOfProjectEntity;

  // Both adapters are built here once, so each later write only binds values and runs the
  // statement.
  public ProjectDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertAdapterOfProjectEntity = new EntityInsertAdapter<ProjectEntity>() {
      @Override
      @NonNull
      protected String createQuery() {
        // Ten placeholders in the order of the column list; bind below must fill them in exactly
        // that order.
        return "INSERT OR ABORT INTO `projects` (`id`,`name`,`summary`,`githubUrl`,`builtin`,`enabled`,`lastSuccessAt`,`lastError`,`streamCount`,`channelCount`) VALUES (?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SQLiteStatement statement,
          @NonNull final ProjectEntity entity) {
        // Nullable text fields (id, name, summary, githubUrl, lastError) are bound as SQL NULL
        // when null, never as an empty string.
        if (entity.getId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindText(1, entity.getId());
        }
        if (entity.getName() == null) {
          statement.bindNull(2);
        } else {
          statement.bindText(2, entity.getName());
        }
        if (entity.getSummary() == null) {
          statement.bindNull(3);
        } else {
          statement.bindText(3, entity.getSummary());
        }
        if (entity.getGithubUrl() == null) {
          statement.bindNull(4);
        } else {
          statement.bindText(4, entity.getGithubUrl());
        }
        // builtin and enabled are stored as integers, true as 1 and false as 0; the readers turn
        // any nonzero value back into true.
        final int _tmp = entity.getBuiltin() ? 1 : 0;
        statement.bindLong(5, _tmp);
        final int _tmp_1 = entity.getEnabled() ? 1 : 0;
        statement.bindLong(6, _tmp_1);
        // lastSuccessAt is a nullable Long, so a missing value stays SQL NULL and remains distinct
        // from a stored 0.
        if (entity.getLastSuccessAt() == null) {
          statement.bindNull(7);
        } else {
          statement.bindLong(7, entity.getLastSuccessAt());
        }
        if (entity.getLastError() == null) {
          statement.bindNull(8);
        } else {
          statement.bindText(8, entity.getLastError());
        }
        // The two counts are non-null ints, always bound as numbers and never as NULL.
        statement.bindLong(9, entity.getStreamCount());
        statement.bindLong(10, entity.getChannelCount());
      }
    };
    this.__updateAdapterOfProjectEntity = new EntityDeleteOrUpdateAdapter<ProjectEntity>() {
      @Override
      @NonNull
      protected String createQuery() {
        // The SET list covers all ten columns, so an update replaces every stored field with the
        // entity's values, including lastError and both counts.
        return "UPDATE OR ABORT `projects` SET `id` = ?,`name` = ?,`summary` = ?,`githubUrl` = ?,`builtin` = ?,`enabled` = ?,`lastSuccessAt` = ?,`lastError` = ?,`streamCount` = ?,`channelCount` = ? WHERE `id` = ?";
      }

      @Override
      protected void bind(@NonNull final SQLiteStatement statement,
          @NonNull final ProjectEntity entity) {
        // Placeholders 1 to 10 are bound exactly as in the insert adapter, so both write paths
        // share one encoding.
        if (entity.getId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindText(1, entity.getId());
        }
        if (entity.getName() == null) {
          statement.bindNull(2);
        } else {
          statement.bindText(2, entity.getName());
        }
        if (entity.getSummary() == null) {
          statement.bindNull(3);
        } else {
          statement.bindText(3, entity.getSummary());
        }
        if (entity.getGithubUrl() == null) {
          statement.bindNull(4);
        } else {
          statement.bindText(4, entity.getGithubUrl());
        }
        final int _tmp = entity.getBuiltin() ? 1 : 0;
        statement.bindLong(5, _tmp);
        final int _tmp_1 = entity.getEnabled() ? 1 : 0;
        statement.bindLong(6, _tmp_1);
        if (entity.getLastSuccessAt() == null) {
          statement.bindNull(7);
        } else {
          statement.bindLong(7, entity.getLastSuccessAt());
        }
        if (entity.getLastError() == null) {
          statement.bindNull(8);
        } else {
          statement.bindText(8, entity.getLastError());
        }
        statement.bindLong(9, entity.getStreamCount());
        statement.bindLong(10, entity.getChannelCount());
        // Placeholder 11 is the WHERE key and is bound to the same id as placeholder 1, so the id
        // itself cannot change through update.
        if (entity.getId() == null) {
          statement.bindNull(11);
        } else {
          statement.bindText(11, entity.getId());
        }
      }
    };
  }

  // OR ABORT: inserting an id that already exists throws and writes nothing.
  @Override
  public Object insert(final ProjectEntity entity, final Continuation<? super Unit> $completion) {
    // A null entity throws before any database work starts.
    if (entity == null) throw new NullPointerException();
    // The flags ask for a writable connection inside a transaction, so an abort rolls the write
    // back and the exception reaches the caller.
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      __insertAdapterOfProjectEntity.insert(_connection, entity);
      return Unit.INSTANCE;
    }, $completion);
  }

  // Matches on id, so an unknown id changes nothing.
  @Override
  public Object update(final ProjectEntity entity, final Continuation<? super Unit> $completion) {
    if (entity == null) throw new NullPointerException();
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      // handle works out how many rows changed, but that count is discarded and the call completes
      // the same way either way.
      __updateAdapterOfProjectEntity.handle(_connection, entity);
      return Unit.INSTANCE;
    }, $completion);
  }

  // Re-runs after every change to `projects`.
  @Override
  @NonNull
  public Flow<List<ProjectEntity>> observe() {
    // builtin DESC lists rows with builtin = 1 before those with 0; the query does not fix the
    // order among rows that share a builtin value.
    final String _sql = "SELECT * FROM projects ORDER BY builtin DESC";
    // No wrapping transaction; the `projects` entry is the table whose changes trigger a new run
    // and a new list.
    return FlowUtil.createFlow(__db, false, new String[] {"projects"}, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        // Column positions are looked up by name once per run, so the mapping does not depend on
        // the order of SELECT *; a missing column throws.
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "name");
        final int _columnIndexOfSummary = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "summary");
        final int _columnIndexOfGithubUrl = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "githubUrl");
        final int _columnIndexOfBuiltin = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "builtin");
        final int _columnIndexOfEnabled = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "enabled");
        final int _columnIndexOfLastSuccessAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "lastSuccessAt");
        final int _columnIndexOfLastError = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "lastError");
        final int _columnIndexOfStreamCount = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "streamCount");
        final int _columnIndexOfChannelCount = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "channelCount");
        final List<ProjectEntity> _result = new ArrayList<ProjectEntity>();
        // step returns false after the last row, so an empty table yields an empty list rather
        // than null.
        while (_stmt.step()) {
          final ProjectEntity _item;
          final String _tmpId;
          if (_stmt.isNull(_columnIndexOfId)) {
            _tmpId = null;
          } else {
            _tmpId = _stmt.getText(_columnIndexOfId);
          }
          final String _tmpName;
          if (_stmt.isNull(_columnIndexOfName)) {
            _tmpName = null;
          } else {
            _tmpName = _stmt.getText(_columnIndexOfName);
          }
          final String _tmpSummary;
          if (_stmt.isNull(_columnIndexOfSummary)) {
            _tmpSummary = null;
          } else {
            _tmpSummary = _stmt.getText(_columnIndexOfSummary);
          }
          final String _tmpGithubUrl;
          if (_stmt.isNull(_columnIndexOfGithubUrl)) {
            _tmpGithubUrl = null;
          } else {
            _tmpGithubUrl = _stmt.getText(_columnIndexOfGithubUrl);
          }
          final boolean _tmpBuiltin;
          final int _tmp;
          // Each boolean column is read as a long, narrowed to int and tested against zero.
          _tmp = (int) (_stmt.getLong(_columnIndexOfBuiltin));
          _tmpBuiltin = _tmp != 0;
          final boolean _tmpEnabled;
          final int _tmp_1;
          _tmp_1 = (int) (_stmt.getLong(_columnIndexOfEnabled));
          _tmpEnabled = _tmp_1 != 0;
          // The NULL check comes first because getLong reads NULL as 0, which would make a missing
          // value look like a stored 0.
          final Long _tmpLastSuccessAt;
          if (_stmt.isNull(_columnIndexOfLastSuccessAt)) {
            _tmpLastSuccessAt = null;
          } else {
            _tmpLastSuccessAt = _stmt.getLong(_columnIndexOfLastSuccessAt);
          }
          final String _tmpLastError;
          if (_stmt.isNull(_columnIndexOfLastError)) {
            _tmpLastError = null;
          } else {
            _tmpLastError = _stmt.getText(_columnIndexOfLastError);
          }
          final int _tmpStreamCount;
          // The counts are read as long and narrowed to int, matching the int fields of
          // ProjectEntity.
          _tmpStreamCount = (int) (_stmt.getLong(_columnIndexOfStreamCount));
          final int _tmpChannelCount;
          _tmpChannelCount = (int) (_stmt.getLong(_columnIndexOfChannelCount));
          _item = new ProjectEntity(_tmpId,_tmpName,_tmpSummary,_tmpGithubUrl,_tmpBuiltin,_tmpEnabled,_tmpLastSuccessAt,_tmpLastError,_tmpStreamCount,_tmpChannelCount);
          _result.add(_item);
        }
        return _result;
      } finally {
        // The statement is closed in finally even if a column lookup or a read throws.
        _stmt.close();
      }
    });
  }

  @Override
  public Object all(final Continuation<? super List<ProjectEntity>> $completion) {
    // Same query and order as observe, but run once and returned through the continuation.
    final String _sql = "SELECT * FROM projects ORDER BY builtin DESC";
    // The flags ask for a read-only connection with no transaction.
    return DBUtil.performSuspending(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "name");
        final int _columnIndexOfSummary = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "summary");
        final int _columnIndexOfGithubUrl = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "githubUrl");
        final int _columnIndexOfBuiltin = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "builtin");
        final int _columnIndexOfEnabled = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "enabled");
        final int _columnIndexOfLastSuccessAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "lastSuccessAt");
        final int _columnIndexOfLastError = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "lastError");
        final int _columnIndexOfStreamCount = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "streamCount");
        final int _columnIndexOfChannelCount = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "channelCount");
        final List<ProjectEntity> _result = new ArrayList<ProjectEntity>();
        while (_stmt.step()) {
          final ProjectEntity _item;
          final String _tmpId;
          if (_stmt.isNull(_columnIndexOfId)) {
            _tmpId = null;
          } else {
            _tmpId = _stmt.getText(_columnIndexOfId);
          }
          final String _tmpName;
          if (_stmt.isNull(_columnIndexOfName)) {
            _tmpName = null;
          } else {
            _tmpName = _stmt.getText(_columnIndexOfName);
          }
          final String _tmpSummary;
          if (_stmt.isNull(_columnIndexOfSummary)) {
            _tmpSummary = null;
          } else {
            _tmpSummary = _stmt.getText(_columnIndexOfSummary);
          }
          final String _tmpGithubUrl;
          if (_stmt.isNull(_columnIndexOfGithubUrl)) {
            _tmpGithubUrl = null;
          } else {
            _tmpGithubUrl = _stmt.getText(_columnIndexOfGithubUrl);
          }
          final boolean _tmpBuiltin;
          final int _tmp;
          _tmp = (int) (_stmt.getLong(_columnIndexOfBuiltin));
          _tmpBuiltin = _tmp != 0;
          final boolean _tmpEnabled;
          final int _tmp_1;
          _tmp_1 = (int) (_stmt.getLong(_columnIndexOfEnabled));
          _tmpEnabled = _tmp_1 != 0;
          final Long _tmpLastSuccessAt;
          if (_stmt.isNull(_columnIndexOfLastSuccessAt)) {
            _tmpLastSuccessAt = null;
          } else {
            _tmpLastSuccessAt = _stmt.getLong(_columnIndexOfLastSuccessAt);
          }
          final String _tmpLastError;
          if (_stmt.isNull(_columnIndexOfLastError)) {
            _tmpLastError = null;
          } else {
            _tmpLastError = _stmt.getText(_columnIndexOfLastError);
          }
          final int _tmpStreamCount;
          _tmpStreamCount = (int) (_stmt.getLong(_columnIndexOfStreamCount));
          final int _tmpChannelCount;
          _tmpChannelCount = (int) (_stmt.getLong(_columnIndexOfChannelCount));
          _item = new ProjectEntity(_tmpId,_tmpName,_tmpSummary,_tmpGithubUrl,_tmpBuiltin,_tmpEnabled,_tmpLastSuccessAt,_tmpLastError,_tmpStreamCount,_tmpChannelCount);
          _result.add(_item);
        }
        return _result;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  @Override
  public Object get(final String id, final Continuation<? super ProjectEntity> $completion) {
    // Only the first row, if there is one, is mapped.
    final String _sql = "SELECT * FROM projects WHERE id = ?";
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
        final int _columnIndexOfName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "name");
        final int _columnIndexOfSummary = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "summary");
        final int _columnIndexOfGithubUrl = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "githubUrl");
        final int _columnIndexOfBuiltin = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "builtin");
        final int _columnIndexOfEnabled = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "enabled");
        final int _columnIndexOfLastSuccessAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "lastSuccessAt");
        final int _columnIndexOfLastError = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "lastError");
        final int _columnIndexOfStreamCount = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "streamCount");
        final int _columnIndexOfChannelCount = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "channelCount");
        final ProjectEntity _result;
        // A single step instead of a loop: no row gives null, otherwise the first row becomes the
        // result.
        if (_stmt.step()) {
          final String _tmpId;
          if (_stmt.isNull(_columnIndexOfId)) {
            _tmpId = null;
          } else {
            _tmpId = _stmt.getText(_columnIndexOfId);
          }
          final String _tmpName;
          if (_stmt.isNull(_columnIndexOfName)) {
            _tmpName = null;
          } else {
            _tmpName = _stmt.getText(_columnIndexOfName);
          }
          final String _tmpSummary;
          if (_stmt.isNull(_columnIndexOfSummary)) {
            _tmpSummary = null;
          } else {
            _tmpSummary = _stmt.getText(_columnIndexOfSummary);
          }
          final String _tmpGithubUrl;
          if (_stmt.isNull(_columnIndexOfGithubUrl)) {
            _tmpGithubUrl = null;
          } else {
            _tmpGithubUrl = _stmt.getText(_columnIndexOfGithubUrl);
          }
          final boolean _tmpBuiltin;
          final int _tmp;
          _tmp = (int) (_stmt.getLong(_columnIndexOfBuiltin));
          _tmpBuiltin = _tmp != 0;
          final boolean _tmpEnabled;
          final int _tmp_1;
          _tmp_1 = (int) (_stmt.getLong(_columnIndexOfEnabled));
          _tmpEnabled = _tmp_1 != 0;
          final Long _tmpLastSuccessAt;
          if (_stmt.isNull(_columnIndexOfLastSuccessAt)) {
            _tmpLastSuccessAt = null;
          } else {
            _tmpLastSuccessAt = _stmt.getLong(_columnIndexOfLastSuccessAt);
          }
          final String _tmpLastError;
          if (_stmt.isNull(_columnIndexOfLastError)) {
            _tmpLastError = null;
          } else {
            _tmpLastError = _stmt.getText(_columnIndexOfLastError);
          }
          final int _tmpStreamCount;
          _tmpStreamCount = (int) (_stmt.getLong(_columnIndexOfStreamCount));
          final int _tmpChannelCount;
          _tmpChannelCount = (int) (_stmt.getLong(_columnIndexOfChannelCount));
          _result = new ProjectEntity(_tmpId,_tmpName,_tmpSummary,_tmpGithubUrl,_tmpBuiltin,_tmpEnabled,_tmpLastSuccessAt,_tmpLastError,_tmpStreamCount,_tmpChannelCount);
        } else {
          _result = null;
        }
        return _result;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  @Override
  public Object setEnabled(final String id, final boolean enabled,
      final Continuation<? super Unit> $completion) {
    // Only enabled changes; summary, lastError, the counts and every other field keep their stored
    // values.
    final String _sql = "UPDATE projects SET enabled = ? WHERE id = ?";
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
        // One step runs the UPDATE; an unknown or null id changes no row and raises no error.
        _stmt.step();
        return Unit.INSTANCE;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  @Override
  public Object enabledIds(final Continuation<? super List<String>> $completion) {
    // Matches enabled = 1 exactly. The adapters and setEnabled only ever write 1 or 0 here, so
    // this agrees with the != 0 test the row readers use.
    final String _sql = "SELECT id FROM projects WHERE enabled = 1";
    return DBUtil.performSuspending(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        final List<String> _result = new ArrayList<String>();
        // With no enabled project, the loop never runs and an empty list is returned.
        while (_stmt.step()) {
          final String _item;
          // Column 0 is read by position because the query selects only id; a NULL id would add a
          // null entry to the list.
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
    }, $completion);
  }

  // With foreign keys on, this also deletes the project's feeds and catalog rows.
  @Override
  public Object delete(final String id, final Continuation<? super Unit> $completion) {
    final String _sql = "DELETE FROM projects WHERE id = ?";
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        // A null id binds NULL, which matches no row, so nothing is deleted.
        if (id == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, id);
        }
        // One step runs the DELETE inside the write transaction; an unknown id is not an error.
        _stmt.step();
        return Unit.INSTANCE;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // Returns an empty list because every column maps directly to String, boolean, Long or int, so
  // no type converter is needed.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
