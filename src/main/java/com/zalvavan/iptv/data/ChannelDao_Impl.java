/*
 * Implements ChannelDao's suspend calls and its flow over the `channels` table. Each call prepares
 * a SQL statement on a Room connection, binds arguments, steps it and closes it in a finally
 * block. Writes run through DBUtil.performSuspending inside a transaction, one-shot reads run
 * read-only without one, and observe hands its query to FlowUtil so it re-runs when the table
 * changes. Rows become ChannelEntity objects, with favorite turned from 0 or 1 into a boolean and
 * a NULL last_played_at kept as null. The two bulk deletes prune channels by play history and
 * favorite flag, or by whether any sources row still names them.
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
 * Data access for the `channels` table, whose columns carry the snake_case names of ChannelEntity's
 * @ColumnInfo. The table has no foreign key, so rows stay when catalog or source rows go.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class ChannelDao_Impl implements ChannelDao {
  // The database every statement runs against. AppDatabase_Impl passes itself in when it first
  // builds this DAO.
  private final RoomDatabase __db;

  // Holds the INSERT statement and the way a ChannelEntity's fields fill its seven placeholders;
  // used by insert.
  private final EntityInsertAdapter<ChannelEntity> __insertAdapterOfChannelEntity;

  // Holds the UPDATE statement and its eight placeholders; used by update.
  private final EntityDeleteOrUpdateAdapter<ChannelEntity> __updateAdapterOfChannelEntity;

  public ChannelDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertAdapterOfChannelEntity = new EntityInsertAdapter<ChannelEntity>() {
      @Override
      @NonNull
      protected String createQuery() {
        return "INSERT OR IGNORE INTO `channels` (`channel_key`,`display_name`,`category`,`logo`,`favorite`,`last_played_at`,`created_at`) VALUES (?,?,?,?,?,?,?)";
      }

      // Placeholders 1 to 7 follow the column list in createQuery. Reordering one without the
      // other writes values into the wrong columns.
      @Override
      protected void bind(@NonNull final SQLiteStatement statement,
          @NonNull final ChannelEntity entity) {
        if (entity.getChannelKey() == null) {
          statement.bindNull(1);
        } else {
          statement.bindText(1, entity.getChannelKey());
        }
        if (entity.getDisplayName() == null) {
          statement.bindNull(2);
        } else {
          statement.bindText(2, entity.getDisplayName());
        }
        if (entity.getCategory() == null) {
          statement.bindNull(3);
        } else {
          statement.bindText(3, entity.getCategory());
        }
        if (entity.getLogo() == null) {
          statement.bindNull(4);
        } else {
          statement.bindText(4, entity.getLogo());
        }
        // Booleans are stored as integers: true becomes 1 and false becomes 0, the same encoding
        // setFavorite and deleteEmpty use.
        final int _tmp = entity.getFavorite() ? 1 : 0;
        statement.bindLong(5, _tmp);
        // A null lastPlayedAt is stored as SQL NULL rather than 0, and deleteEmpty relies on that
        // to find channels that were never played.
        if (entity.getLastPlayedAt() == null) {
          statement.bindNull(6);
        } else {
          statement.bindLong(6, entity.getLastPlayedAt());
        }
        statement.bindLong(7, entity.getCreatedAt());
      }
    };
    this.__updateAdapterOfChannelEntity = new EntityDeleteOrUpdateAdapter<ChannelEntity>() {
      // Every column is rewritten, channel_key included. The WHERE clause uses the same key, so
      // the row keeps its key. OR ABORT undoes just this statement when a constraint fails.
      @Override
      @NonNull
      protected String createQuery() {
        return "UPDATE OR ABORT `channels` SET `channel_key` = ?,`display_name` = ?,`category` = ?,`logo` = ?,`favorite` = ?,`last_played_at` = ?,`created_at` = ? WHERE `channel_key` = ?";
      }

      @Override
      protected void bind(@NonNull final SQLiteStatement statement,
          @NonNull final ChannelEntity entity) {
        if (entity.getChannelKey() == null) {
          statement.bindNull(1);
        } else {
          statement.bindText(1, entity.getChannelKey());
        }
        if (entity.getDisplayName() == null) {
          statement.bindNull(2);
        } else {
          statement.bindText(2, entity.getDisplayName());
        }
        if (entity.getCategory() == null) {
          statement.bindNull(3);
        } else {
          statement.bindText(3, entity.getCategory());
        }
        if (entity.getLogo() == null) {
          statement.bindNull(4);
        } else {
          statement.bindText(4, entity.getLogo());
        }
        final int _tmp = entity.getFavorite() ? 1 : 0;
        statement.bindLong(5, _tmp);
        if (entity.getLastPlayedAt() == null) {
          statement.bindNull(6);
        } else {
          statement.bindLong(6, entity.getLastPlayedAt());
        }
        statement.bindLong(7, entity.getCreatedAt());
        // Placeholder 8 is the WHERE key, taken from the same getter as placeholder 1.
        if (entity.getChannelKey() == null) {
          statement.bindNull(8);
        } else {
          statement.bindText(8, entity.getChannelKey());
        }
      }
    };
  }

  // OR IGNORE keeps an existing row with the same channel_key untouched; later changes go through
  // update.
  @Override
  public Object insert(final ChannelEntity entity, final Continuation<? super Unit> $completion) {
    // A null entity fails here, before any connection is taken.
    if (entity == null) throw new NullPointerException();
    // The arguments false, true mark this as a write run inside a transaction, so the insert
    // commits or rolls back as a whole.
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      __insertAdapterOfChannelEntity.insert(_connection, entity);
      return Unit.INSTANCE;
    }, $completion);
  }

  // Matches on channel_key. An unknown key updates no row and raises no error.
  @Override
  public Object update(final ChannelEntity entity, final Continuation<? super Unit> $completion) {
    // Same null guard and write transaction as insert.
    if (entity == null) throw new NullPointerException();
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      __updateAdapterOfChannelEntity.handle(_connection, entity);
      return Unit.INSTANCE;
    }, $completion);
  }

  // Re-runs after every change to `channels`, so favorites and play times show up at once.
  @Override
  @NonNull
  public Flow<List<ChannelEntity>> observe() {
    final String _sql = "SELECT * FROM channels";
    // false runs the query outside a transaction, and the array names the tables whose changes
    // re-run it. Without ORDER BY, SQLite returns rows in no fixed order, so the list order is not
    // guaranteed.
    return FlowUtil.createFlow(__db, false, new String[] {"channels"}, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        // Column positions are looked up by name once per run, before the loop. A missing column
        // throws instead of reading the wrong field.
        final int _columnIndexOfChannelKey = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "channel_key");
        final int _columnIndexOfDisplayName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "display_name");
        final int _columnIndexOfCategory = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "category");
        final int _columnIndexOfLogo = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "logo");
        final int _columnIndexOfFavorite = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "favorite");
        final int _columnIndexOfLastPlayedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "last_played_at");
        final int _columnIndexOfCreatedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "created_at");
        final List<ChannelEntity> _result = new ArrayList<ChannelEntity>();
        while (_stmt.step()) {
          final ChannelEntity _item;
          final String _tmpChannelKey;
          if (_stmt.isNull(_columnIndexOfChannelKey)) {
            _tmpChannelKey = null;
          } else {
            _tmpChannelKey = _stmt.getText(_columnIndexOfChannelKey);
          }
          final String _tmpDisplayName;
          if (_stmt.isNull(_columnIndexOfDisplayName)) {
            _tmpDisplayName = null;
          } else {
            _tmpDisplayName = _stmt.getText(_columnIndexOfDisplayName);
          }
          final String _tmpCategory;
          if (_stmt.isNull(_columnIndexOfCategory)) {
            _tmpCategory = null;
          } else {
            _tmpCategory = _stmt.getText(_columnIndexOfCategory);
          }
          final String _tmpLogo;
          if (_stmt.isNull(_columnIndexOfLogo)) {
            _tmpLogo = null;
          } else {
            _tmpLogo = _stmt.getText(_columnIndexOfLogo);
          }
          final boolean _tmpFavorite;
          final int _tmp;
          // Any nonzero value reads as true, so 1 gives true and 0 gives false.
          _tmp = (int) (_stmt.getLong(_columnIndexOfFavorite));
          _tmpFavorite = _tmp != 0;
          final Long _tmpLastPlayedAt;
          if (_stmt.isNull(_columnIndexOfLastPlayedAt)) {
            _tmpLastPlayedAt = null;
          } else {
            // Kept as a boxed Long so that NULL stays null instead of becoming 0.
            _tmpLastPlayedAt = _stmt.getLong(_columnIndexOfLastPlayedAt);
          }
          final long _tmpCreatedAt;
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt);
          _item = new ChannelEntity(_tmpChannelKey,_tmpDisplayName,_tmpCategory,_tmpLogo,_tmpFavorite,_tmpLastPlayedAt,_tmpCreatedAt);
          _result.add(_item);
        }
        return _result;
      } finally {
        // Closing in finally releases the statement even when a read or the constructor throws.
        _stmt.close();
      }
    });
  }

  // The first matching row, or null when no row has the key.
  @Override
  public Object get(final String key, final Continuation<? super ChannelEntity> $completion) {
    final String _sql = "SELECT * FROM channels WHERE channel_key = ?";
    // The arguments true, false mark this as a read-only call with no transaction.
    return DBUtil.performSuspending(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        // A null key binds SQL NULL, and channel_key = NULL is never true, so the result is then
        // null.
        if (key == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, key);
        }
        final int _columnIndexOfChannelKey = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "channel_key");
        final int _columnIndexOfDisplayName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "display_name");
        final int _columnIndexOfCategory = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "category");
        final int _columnIndexOfLogo = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "logo");
        final int _columnIndexOfFavorite = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "favorite");
        final int _columnIndexOfLastPlayedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "last_played_at");
        final int _columnIndexOfCreatedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "created_at");
        final ChannelEntity _result;
        // step is called only once. channel_key is the primary key, so at most one row can match.
        if (_stmt.step()) {
          final String _tmpChannelKey;
          if (_stmt.isNull(_columnIndexOfChannelKey)) {
            _tmpChannelKey = null;
          } else {
            _tmpChannelKey = _stmt.getText(_columnIndexOfChannelKey);
          }
          final String _tmpDisplayName;
          if (_stmt.isNull(_columnIndexOfDisplayName)) {
            _tmpDisplayName = null;
          } else {
            _tmpDisplayName = _stmt.getText(_columnIndexOfDisplayName);
          }
          final String _tmpCategory;
          if (_stmt.isNull(_columnIndexOfCategory)) {
            _tmpCategory = null;
          } else {
            _tmpCategory = _stmt.getText(_columnIndexOfCategory);
          }
          final String _tmpLogo;
          if (_stmt.isNull(_columnIndexOfLogo)) {
            _tmpLogo = null;
          } else {
            _tmpLogo = _stmt.getText(_columnIndexOfLogo);
          }
          final boolean _tmpFavorite;
          final int _tmp;
          _tmp = (int) (_stmt.getLong(_columnIndexOfFavorite));
          _tmpFavorite = _tmp != 0;
          final Long _tmpLastPlayedAt;
          if (_stmt.isNull(_columnIndexOfLastPlayedAt)) {
            _tmpLastPlayedAt = null;
          } else {
            _tmpLastPlayedAt = _stmt.getLong(_columnIndexOfLastPlayedAt);
          }
          final long _tmpCreatedAt;
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt);
          _result = new ChannelEntity(_tmpChannelKey,_tmpDisplayName,_tmpCategory,_tmpLogo,_tmpFavorite,_tmpLastPlayedAt,_tmpCreatedAt);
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
  public Object all(final Continuation<? super List<ChannelEntity>> $completion) {
    final String _sql = "SELECT * FROM channels";
    // A one-time snapshot of the same query observe runs, also in no fixed order.
    return DBUtil.performSuspending(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        final int _columnIndexOfChannelKey = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "channel_key");
        final int _columnIndexOfDisplayName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "display_name");
        final int _columnIndexOfCategory = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "category");
        final int _columnIndexOfLogo = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "logo");
        final int _columnIndexOfFavorite = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "favorite");
        final int _columnIndexOfLastPlayedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "last_played_at");
        final int _columnIndexOfCreatedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "created_at");
        final List<ChannelEntity> _result = new ArrayList<ChannelEntity>();
        while (_stmt.step()) {
          final ChannelEntity _item;
          final String _tmpChannelKey;
          if (_stmt.isNull(_columnIndexOfChannelKey)) {
            _tmpChannelKey = null;
          } else {
            _tmpChannelKey = _stmt.getText(_columnIndexOfChannelKey);
          }
          final String _tmpDisplayName;
          if (_stmt.isNull(_columnIndexOfDisplayName)) {
            _tmpDisplayName = null;
          } else {
            _tmpDisplayName = _stmt.getText(_columnIndexOfDisplayName);
          }
          final String _tmpCategory;
          if (_stmt.isNull(_columnIndexOfCategory)) {
            _tmpCategory = null;
          } else {
            _tmpCategory = _stmt.getText(_columnIndexOfCategory);
          }
          final String _tmpLogo;
          if (_stmt.isNull(_columnIndexOfLogo)) {
            _tmpLogo = null;
          } else {
            _tmpLogo = _stmt.getText(_columnIndexOfLogo);
          }
          final boolean _tmpFavorite;
          final int _tmp;
          _tmp = (int) (_stmt.getLong(_columnIndexOfFavorite));
          _tmpFavorite = _tmp != 0;
          final Long _tmpLastPlayedAt;
          if (_stmt.isNull(_columnIndexOfLastPlayedAt)) {
            _tmpLastPlayedAt = null;
          } else {
            _tmpLastPlayedAt = _stmt.getLong(_columnIndexOfLastPlayedAt);
          }
          final long _tmpCreatedAt;
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt);
          _item = new ChannelEntity(_tmpChannelKey,_tmpDisplayName,_tmpCategory,_tmpLogo,_tmpFavorite,_tmpLastPlayedAt,_tmpCreatedAt);
          _result.add(_item);
        }
        return _result;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // The flag is stored as 1 or 0, the values deleteEmpty compares against.
  @Override
  public Object setFavorite(final String key, final boolean favorite,
      final Continuation<? super Unit> $completion) {
    final String _sql = "UPDATE channels SET favorite = ? WHERE channel_key = ?";
    // Runs as a write in a transaction. An unknown key matches no row and changes nothing.
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        // true is bound as 1 and false as 0.
        final int _tmp = favorite ? 1 : 0;
        _stmt.bindLong(_argIndex, _tmp);
        _argIndex = 2;
        if (key == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, key);
        }
        _stmt.step();
        return Unit.INSTANCE;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  @Override
  public Object touch(final String key, final long time,
      final Continuation<? super Unit> $completion) {
    // Stores time exactly as passed, with no unit conversion, and an unknown key changes nothing.
    // A non-null last_played_at keeps the row out of deleteEmpty.
    final String _sql = "UPDATE channels SET last_played_at = ? WHERE channel_key = ?";
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, time);
        _argIndex = 2;
        if (key == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, key);
        }
        _stmt.step();
        return Unit.INSTANCE;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  @Override
  public Object deleteEmpty(final Continuation<? super Unit> $completion) {
    // Removes a row only when both tests hold. A row with favorite 0 and last_played_at 1000
    // stays, favorite 1 with NULL stays, and favorite 0 with NULL goes.
    final String _sql = "DELETE FROM channels WHERE favorite = 0 AND last_played_at IS NULL";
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

  @Override
  public Object deleteWithoutSources(final Continuation<? super Unit> $completion) {
    // sources.channelKey is NOT NULL, so the subquery never holds a NULL that would make NOT IN
    // match no row. The favorite flag is not checked: a favorite with no sources row is deleted,
    // and an empty sources table empties channels.
    final String _sql = "DELETE FROM channels WHERE channel_key NOT IN (SELECT channelKey FROM sources)";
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

  @Override
  public Object delete(final String key, final Continuation<? super Unit> $completion) {
    // Removes one row by key. Neither table has a foreign key, so catalog and sources rows for
    // that key stay.
    final String _sql = "DELETE FROM channels WHERE channel_key = ?";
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
        return Unit.INSTANCE;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // No type converter is needed, so AppDatabase_Impl.getRequiredTypeConverters gets an empty list
  // for ChannelDao.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
