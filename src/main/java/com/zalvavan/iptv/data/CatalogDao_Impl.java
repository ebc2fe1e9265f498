/*
 * Persists and reads rows of the SQLite `catalog` table through Room, where each row describes one
 * stream of a channel within a project and feed. Writes pass whole lists through a single insert
 * adapter built once in the constructor, and deletions take either a list of ids or a feed id.
 * Reads come in two kinds. Flow methods re-run their query and emit a fresh list whenever Room
 * reports a change to `catalog`, while suspending methods run one query when called. Every query
 * prepares a statement on the connection Room hands in, binds its arguments, steps through the
 * rows into new objects and closes the statement in a finally block.
 */
package com.zalvavan.iptv.data;

import androidx.annotation.NonNull;
import androidx.room.EntityInsertAdapter;
import androidx.room.RoomDatabase;
import androidx.room.coroutines.FlowUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.SQLiteStatementUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.Flow;

@SuppressWarnings({"unchecked", "deprecation"})
public final class CatalogDao_Impl implements CatalogDao {
  // The database every method runs against; the insert adapter and all queries share it, and Room
  // supplies the connection used for each call.
  private final RoomDatabase __db;

  // Built once in the constructor and reused by every insertAll call, so its SQL text and binding
  // order stay fixed for the life of this object.
  private final EntityInsertAdapter<CatalogEntity> __insertAdapterOfCatalogEntity;

  // Only wires up the database and the insert adapter; no SQL runs until a method is called.
  public CatalogDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertAdapterOfCatalogEntity = new EntityInsertAdapter<CatalogEntity>() {
      @Override
      protected @NonNull String createQuery() {
        // OR REPLACE makes an insert that hits a uniqueness conflict remove the clashing row and
        // store the new one instead of failing, so re-inserting an existing key overwrites it. The
        // thirteen placeholders line up one-to-one with the column list.
        return "INSERT OR REPLACE INTO `catalog` (`id`,`projectId`,`feedId`,`channelKey`,`displayName`,`rawName`,`category`,`logo`,`streamUrl`,`userAgent`,`referer`,`qualityRank`,`qualityLabel`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      // Placeholder indices are 1-based and follow the column list above, so adding, removing or
      // reordering a column means changing both the SQL and these indices together.
      @Override
      protected void bind(@NonNull final SQLiteStatement statement,
          @NonNull final CatalogEntity entity) {
        // Each nullable text field takes an explicit bindNull branch, so a null value is stored as
        // SQL NULL and bindText only ever receives a real string.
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
        if (entity.getFeedId() == null) {
          statement.bindNull(3);
        } else {
          statement.bindText(3, entity.getFeedId());
        }
        if (entity.getChannelKey() == null) {
          statement.bindNull(4);
        } else {
          statement.bindText(4, entity.getChannelKey());
        }
        if (entity.getDisplayName() == null) {
          statement.bindNull(5);
        } else {
          statement.bindText(5, entity.getDisplayName());
        }
        if (entity.getRawName() == null) {
          statement.bindNull(6);
        } else {
          statement.bindText(6, entity.getRawName());
        }
        if (entity.getCategory() == null) {
          statement.bindNull(7);
        } else {
          statement.bindText(7, entity.getCategory());
        }
        if (entity.getLogo() == null) {
          statement.bindNull(8);
        } else {
          statement.bindText(8, entity.getLogo());
        }
        if (entity.getStreamUrl() == null) {
          statement.bindNull(9);
        } else {
          statement.bindText(9, entity.getStreamUrl());
        }
        if (entity.getUserAgent() == null) {
          statement.bindNull(10);
        } else {
          statement.bindText(10, entity.getUserAgent());
        }
        if (entity.getReferer() == null) {
          statement.bindNull(11);
        } else {
          statement.bindText(11, entity.getReferer());
        }
        // qualityRank is a primitive int, so it needs no null branch; it is widened to a long for
        // binding.
        statement.bindLong(12, entity.getQualityRank());
        if (entity.getQualityLabel() == null) {
          statement.bindNull(13);
        } else {
          statement.bindText(13, entity.getQualityLabel());
        }
      }
    };
  }

  // Inserts or replaces every item in one write. It returns Room's suspending result, so a Kotlin
  // caller sees it as a suspend function returning Unit.
  @Override
  public Object insertAll(final List<CatalogEntity> items,
      final Continuation<? super Unit> $completion) {
    // The check runs before any database work, so a null list fails at once in the caller's frame
    // rather than inside the database block.
    if (items == null) throw new NullPointerException();
    // The flags request a writable connection inside a transaction, so the whole list is applied
    // as one unit and an exception part way through leaves none of the batch stored. An empty list
    // inserts nothing.
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      __insertAdapterOfCatalogEntity.insert(_connection, items);
      // Unit is returned only to satisfy the suspend signature; there is no row count or id to
      // report.
      return Unit.INSTANCE;
    }, $completion);
  }

  // Emits the whole table as a list, and emits again after each change to `catalog`.
  @Override
  public Flow<List<CatalogEntity>> observe() {
    final String _sql = "SELECT * FROM catalog";
    // The table-name array tells Room which tables' changes re-run this block. A query that also
    // read another table would need that name added here, or its changes would emit nothing.
    return FlowUtil.createFlow(__db, false, new String[] {"catalog"}, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        // With SELECT * the column order follows the table schema, so positions are looked up by
        // name once per run. A missing column throws before any row is read.
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfProjectId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "projectId");
        final int _columnIndexOfFeedId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "feedId");
        final int _columnIndexOfChannelKey = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "channelKey");
        final int _columnIndexOfDisplayName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "displayName");
        final int _columnIndexOfRawName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "rawName");
        final int _columnIndexOfCategory = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "category");
        final int _columnIndexOfLogo = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "logo");
        final int _columnIndexOfStreamUrl = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "streamUrl");
        final int _columnIndexOfUserAgent = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "userAgent");
        final int _columnIndexOfReferer = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "referer");
        final int _columnIndexOfQualityRank = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "qualityRank");
        final int _columnIndexOfQualityLabel = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "qualityLabel");
        // An empty table yields an empty list, never null.
        final List<CatalogEntity> _result = new ArrayList<CatalogEntity>();
        while (_stmt.step()) {
          final CatalogEntity _item;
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
          final String _tmpFeedId;
          if (_stmt.isNull(_columnIndexOfFeedId)) {
            _tmpFeedId = null;
          } else {
            _tmpFeedId = _stmt.getText(_columnIndexOfFeedId);
          }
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
          final String _tmpRawName;
          if (_stmt.isNull(_columnIndexOfRawName)) {
            _tmpRawName = null;
          } else {
            _tmpRawName = _stmt.getText(_columnIndexOfRawName);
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
          // The stored integer is read as a long and narrowed to int. A SQL NULL reads as 0, and a
          // value outside int range would wrap.
          _tmpQualityRank = (int) (_stmt.getLong(_columnIndexOfQualityRank));
          final String _tmpQualityLabel;
          if (_stmt.isNull(_columnIndexOfQualityLabel)) {
            _tmpQualityLabel = null;
          } else {
            _tmpQualityLabel = _stmt.getText(_columnIndexOfQualityLabel);
          }
          // Arguments are passed in the CatalogEntity constructor's order, which matches the
          // column order used by the insert adapter.
          _item = new CatalogEntity(_tmpId,_tmpProjectId,_tmpFeedId,_tmpChannelKey,_tmpDisplayName,_tmpRawName,_tmpCategory,_tmpLogo,_tmpStreamUrl,_tmpUserAgent,_tmpReferer,_tmpQualityRank,_tmpQualityLabel);
          _result.add(_item);
        }
        return _result;
      } finally {
        // Closing in finally releases the statement even when stepping or mapping throws, so a
        // failed run does not leak it.
        _stmt.close();
      }
    });
  }

  // Emits one row per channelKey within a project. Each row carries the name, category, logo and
  // quality label of the highest-ranked stream plus the number of distinct stream URLs for that
  // channel.
  @Override
  public Flow<List<CatalogListEntry>> observeProjectRows(final String projectId) {
    // The subquery groups the project's rows by channelKey and gives each group its top
    // qualityRank and its count of distinct non-null streamUrl values. The join keeps only rows at
    // that top rank, and the outer GROUP BY folds ties into one row. For a channel with rows at
    // rank 1 (url A) and rank 3 (urls B and C), the subquery yields rank 3 and total 3. The join
    // then matches B and C, and one of them is returned with total 3; SQLite does not specify
    // which. Rows with a NULL channelKey never satisfy the join's equality and are dropped.
    final String _sql = "\n"
            + "        SELECT c.channelKey AS channelKey, c.displayName AS displayName, c.category AS category,\n"
            + "               c.logo AS logo, c.qualityLabel AS qualityLabel, c.qualityRank AS qualityRank,\n"
            + "               counts.total AS total\n"
            + "        FROM catalog c\n"
            + "        INNER JOIN (\n"
            + "            SELECT channelKey, MAX(qualityRank) AS qualityRank, COUNT(DISTINCT streamUrl) AS total\n"
            + "            FROM catalog WHERE projectId = ? GROUP BY channelKey\n"
            + "        ) counts ON counts.channelKey = c.channelKey AND counts.qualityRank = c.qualityRank\n"
            + "        WHERE c.projectId = ?\n"
            + "        GROUP BY c.channelKey\n"
            + "        ";
    return FlowUtil.createFlow(__db, false, new String[] {"catalog"}, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        // projectId appears twice in the SQL, once in the subquery and once in the outer WHERE,
        // and placeholders are numbered in textual order, so the same value goes to both. A null
        // projectId binds NULL, and `= NULL` matches nothing, so the flow emits empty lists.
        int _argIndex = 1;
        if (projectId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, projectId);
        }
        _argIndex = 2;
        if (projectId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, projectId);
        }
        final List<CatalogListEntry> _result = new ArrayList<CatalogListEntry>();
        while (_stmt.step()) {
          final CatalogListEntry _item;
          final String _tmpChannelKey;
          // Columns are read by position 0 to 6 in the order of the SELECT list, not by name, so
          // reordering or adding selected columns means shifting these indices.
          if (_stmt.isNull(0)) {
            _tmpChannelKey = null;
          } else {
            _tmpChannelKey = _stmt.getText(0);
          }
          final String _tmpDisplayName;
          if (_stmt.isNull(1)) {
            _tmpDisplayName = null;
          } else {
            _tmpDisplayName = _stmt.getText(1);
          }
          final String _tmpCategory;
          if (_stmt.isNull(2)) {
            _tmpCategory = null;
          } else {
            _tmpCategory = _stmt.getText(2);
          }
          final String _tmpLogo;
          if (_stmt.isNull(3)) {
            _tmpLogo = null;
          } else {
            _tmpLogo = _stmt.getText(3);
          }
          final String _tmpQualityLabel;
          if (_stmt.isNull(4)) {
            _tmpQualityLabel = null;
          } else {
            _tmpQualityLabel = _stmt.getText(4);
          }
          final int _tmpQualityRank;
          // The top rank read back equals the subquery's MAX, because the join only keeps rows
          // whose rank matches it.
          _tmpQualityRank = (int) (_stmt.getLong(5));
          final int _tmpTotal;
          // total comes from COUNT(DISTINCT streamUrl), so it is at least 0. It is 0 only when
          // every stream URL of the channel is NULL, and duplicates of one URL count once.
          _tmpTotal = (int) (_stmt.getLong(6));
          _item = new CatalogListEntry(_tmpChannelKey,_tmpDisplayName,_tmpCategory,_tmpLogo,_tmpQualityLabel,_tmpQualityRank,_tmpTotal);
          _result.add(_item);
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  // Works like observeProjectRows but scopes both the subquery and the outer query to one feed
  // instead of one project.
  @Override
  public Flow<List<CatalogListEntry>> observeFeedRows(final String feedId) {
    final String _sql = "\n"
            + "        SELECT c.channelKey AS channelKey, c.displayName AS displayName, c.category AS category,\n"
            + "               c.logo AS logo, c.qualityLabel AS qualityLabel, c.qualityRank AS qualityRank,\n"
            + "               counts.total AS total\n"
            + "        FROM catalog c\n"
            + "        INNER JOIN (\n"
            + "            SELECT channelKey, MAX(qualityRank) AS qualityRank, COUNT(DISTINCT streamUrl) AS total\n"
            + "            FROM catalog WHERE feedId = ? GROUP BY channelKey\n"
            + "        ) counts ON counts.channelKey = c.channelKey AND counts.qualityRank = c.qualityRank\n"
            + "        WHERE c.feedId = ?\n"
            + "        GROUP BY c.channelKey\n"
            + "        ";
    // Re-runs on any change to `catalog`, even one that touches only other feeds.
    return FlowUtil.createFlow(__db, false, new String[] {"catalog"}, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        // feedId is bound at both placeholders for the same reason as in the project query; a null
        // feedId matches no rows.
        int _argIndex = 1;
        if (feedId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, feedId);
        }
        _argIndex = 2;
        if (feedId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, feedId);
        }
        final List<CatalogListEntry> _result = new ArrayList<CatalogListEntry>();
        while (_stmt.step()) {
          final CatalogListEntry _item;
          final String _tmpChannelKey;
          if (_stmt.isNull(0)) {
            _tmpChannelKey = null;
          } else {
            _tmpChannelKey = _stmt.getText(0);
          }
          final String _tmpDisplayName;
          if (_stmt.isNull(1)) {
            _tmpDisplayName = null;
          } else {
            _tmpDisplayName = _stmt.getText(1);
          }
          final String _tmpCategory;
          if (_stmt.isNull(2)) {
            _tmpCategory = null;
          } else {
            _tmpCategory = _stmt.getText(2);
          }
          final String _tmpLogo;
          if (_stmt.isNull(3)) {
            _tmpLogo = null;
          } else {
            _tmpLogo = _stmt.getText(3);
          }
          final String _tmpQualityLabel;
          if (_stmt.isNull(4)) {
            _tmpQualityLabel = null;
          } else {
            _tmpQualityLabel = _stmt.getText(4);
          }
          final int _tmpQualityRank;
          _tmpQualityRank = (int) (_stmt.getLong(5));
          final int _tmpTotal;
          // As in the project query, total counts distinct non-null stream URLs among the feed's
          // rows for that channel.
          _tmpTotal = (int) (_stmt.getLong(6));
          _item = new CatalogListEntry(_tmpChannelKey,_tmpDisplayName,_tmpCategory,_tmpLogo,_tmpQualityLabel,_tmpQualityRank,_tmpTotal);
          _result.add(_item);
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  // Emits, for each distinct feedId in the table, how many distinct channel keys it holds. Feeds
  // with no rows do not appear.
  @Override
  public Flow<List<FeedChannelCount>> observeFeedCounts() {
    // GROUP BY puts all rows with a NULL feedId into one group, reported with a null feedId.
    // COUNT(DISTINCT channelKey) skips NULL keys, so a group whose keys are all NULL reports 0.
    final String _sql = "SELECT feedId, COUNT(DISTINCT channelKey) AS total FROM catalog GROUP BY feedId";
    return FlowUtil.createFlow(__db, false, new String[] {"catalog"}, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        final List<FeedChannelCount> _result = new ArrayList<FeedChannelCount>();
        while (_stmt.step()) {
          final FeedChannelCount _item;
          final String _tmpFeedId;
          if (_stmt.isNull(0)) {
            _tmpFeedId = null;
          } else {
            _tmpFeedId = _stmt.getText(0);
          }
          final int _tmpTotal;
          // The COUNT result is narrowed from long to int.
          _tmpTotal = (int) (_stmt.getLong(1));
          _item = new FeedChannelCount(_tmpFeedId,_tmpTotal);
          _result.add(_item);
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  // Reads every row of one project once, with no further updates.
  @Override
  public Object forProject(final String projectId,
      final Continuation<? super List<CatalogEntity>> $completion) {
    final String _sql = "SELECT * FROM catalog WHERE projectId = ?";
    // The flags request a read-only connection and no transaction, as befits a single SELECT.
    return DBUtil.performSuspending(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        // A null projectId binds NULL, and `projectId = NULL` is never true, so the result is an
        // empty list.
        if (projectId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, projectId);
        }
        // Columns are resolved by name once per call, as in observe, because SELECT * follows the
        // schema order.
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfProjectId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "projectId");
        final int _columnIndexOfFeedId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "feedId");
        final int _columnIndexOfChannelKey = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "channelKey");
        final int _columnIndexOfDisplayName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "displayName");
        final int _columnIndexOfRawName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "rawName");
        final int _columnIndexOfCategory = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "category");
        final int _columnIndexOfLogo = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "logo");
        final int _columnIndexOfStreamUrl = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "streamUrl");
        final int _columnIndexOfUserAgent = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "userAgent");
        final int _columnIndexOfReferer = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "referer");
        final int _columnIndexOfQualityRank = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "qualityRank");
        final int _columnIndexOfQualityLabel = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "qualityLabel");
        final List<CatalogEntity> _result = new ArrayList<CatalogEntity>();
        while (_stmt.step()) {
          final CatalogEntity _item;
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
          final String _tmpFeedId;
          if (_stmt.isNull(_columnIndexOfFeedId)) {
            _tmpFeedId = null;
          } else {
            _tmpFeedId = _stmt.getText(_columnIndexOfFeedId);
          }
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
          final String _tmpRawName;
          if (_stmt.isNull(_columnIndexOfRawName)) {
            _tmpRawName = null;
          } else {
            _tmpRawName = _stmt.getText(_columnIndexOfRawName);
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
          _item = new CatalogEntity(_tmpId,_tmpProjectId,_tmpFeedId,_tmpChannelKey,_tmpDisplayName,_tmpRawName,_tmpCategory,_tmpLogo,_tmpStreamUrl,_tmpUserAgent,_tmpReferer,_tmpQualityRank,_tmpQualityLabel);
          _result.add(_item);
        }
        // The list holds the rows in the order SQLite returned them; no ORDER BY is given, so
        // callers should not rely on any order.
        return _result;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // Returns each distinct projectId having at least one row in any of the given categories.
  @Override
  public Object projectIdsForCategories(final List<String> categories,
      final Continuation<? super List<String>> $completion) {
    // The SQL is built on the calling thread before suspending, because its placeholder count
    // depends on the list size. For ["News", "Sport"] it becomes `...WHERE category IN (?,?)`,
    // with News bound at 1 and Sport at 2.
    final StringBuilder _stringBuilder = new StringBuilder();
    _stringBuilder.append("SELECT DISTINCT projectId FROM catalog WHERE category IN (");
    // A null list throws here, before any database work. Each call can produce different SQL text,
    // so the statement is prepared fresh every time.
    final int _inputSize = categories.size();
    // With an empty list no placeholders are appended; SQLite accepts the empty `IN ()`, which
    // matches nothing and gives an empty result.
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    return DBUtil.performSuspending(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        // The list is iterated again to bind values, so it must not change between building the
        // SQL and running this block, or the counts would disagree.
        for (String _item : categories) {
          // A null element binds NULL, and IN never matches NULL, so it adds no rows.
          if (_item == null) {
            _stmt.bindNull(_argIndex);
          } else {
            _stmt.bindText(_argIndex, _item);
          }
          _argIndex++;
        }
        final List<String> _result = new ArrayList<String>();
        while (_stmt.step()) {
          final String _item_1;
          if (_stmt.isNull(0)) {
            _item_1 = null;
          } else {
            _item_1 = _stmt.getText(0);
          }
          // A matching row whose projectId is NULL adds one null entry; DISTINCT keeps at most one
          // such entry.
          _result.add(_item_1);
        }
        return _result;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // Reads every row of one feed once; a null feedId yields an empty list, as in forProject.
  @Override
  public Object forFeed(final String feedId,
      final Continuation<? super List<CatalogEntity>> $completion) {
    final String _sql = "SELECT * FROM catalog WHERE feedId = ?";
    // The read-only flag and no transaction match forProject; only the WHERE column differs.
    return DBUtil.performSuspending(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (feedId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, feedId);
        }
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfProjectId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "projectId");
        final int _columnIndexOfFeedId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "feedId");
        final int _columnIndexOfChannelKey = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "channelKey");
        final int _columnIndexOfDisplayName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "displayName");
        final int _columnIndexOfRawName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "rawName");
        final int _columnIndexOfCategory = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "category");
        final int _columnIndexOfLogo = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "logo");
        final int _columnIndexOfStreamUrl = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "streamUrl");
        final int _columnIndexOfUserAgent = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "userAgent");
        final int _columnIndexOfReferer = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "referer");
        final int _columnIndexOfQualityRank = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "qualityRank");
        final int _columnIndexOfQualityLabel = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "qualityLabel");
        final List<CatalogEntity> _result = new ArrayList<CatalogEntity>();
        while (_stmt.step()) {
          final CatalogEntity _item;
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
          final String _tmpFeedId;
          if (_stmt.isNull(_columnIndexOfFeedId)) {
            _tmpFeedId = null;
          } else {
            _tmpFeedId = _stmt.getText(_columnIndexOfFeedId);
          }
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
          final String _tmpRawName;
          if (_stmt.isNull(_columnIndexOfRawName)) {
            _tmpRawName = null;
          } else {
            _tmpRawName = _stmt.getText(_columnIndexOfRawName);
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
          _item = new CatalogEntity(_tmpId,_tmpProjectId,_tmpFeedId,_tmpChannelKey,_tmpDisplayName,_tmpRawName,_tmpCategory,_tmpLogo,_tmpStreamUrl,_tmpUserAgent,_tmpReferer,_tmpQualityRank,_tmpQualityLabel);
          _result.add(_item);
        }
        return _result;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // Deletes the rows whose id is in the list, as one write inside a transaction. Ids with no
  // matching row are ignored, and an empty list deletes nothing.
  @Override
  public Object deleteIds(final List<String> ids, final Continuation<? super Unit> $completion) {
    // The SQL is built before suspending, one placeholder per id, in the same way as
    // projectIdsForCategories; a null list throws at ids.size().
    final StringBuilder _stringBuilder = new StringBuilder();
    _stringBuilder.append("DELETE FROM catalog WHERE id IN (");
    final int _inputSize = ids.size();
    // The number of ids is bounded by SQLite's limit on bound parameters; a longer list makes
    // prepare fail and nothing is deleted.
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        for (String _item : ids) {
          // A null id binds NULL, which IN never matches, so it removes nothing.
          if (_item == null) {
            _stmt.bindNull(_argIndex);
          } else {
            _stmt.bindText(_argIndex, _item);
          }
          _argIndex++;
        }
        // A single step runs the DELETE to completion; it returns no rows, so the step result is
        // not needed.
        _stmt.step();
        return Unit.INSTANCE;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // Removes every row of one feed in a write transaction. A null feedId binds NULL, which `= ?`
  // never matches, so nothing is deleted.
  @Override
  public Object deleteFeed(final String feedId, final Continuation<? super Unit> $completion) {
    final String _sql = "DELETE FROM catalog WHERE feedId = ?";
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (feedId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, feedId);
        }
        // Observers of `catalog` re-run after this write commits, so the feed's rows and its count
        // entry disappear from their next emission.
        _stmt.step();
        return Unit.INSTANCE;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // Room calls this to learn which type converters the DAO needs; the empty list means every
  // column maps directly to a SQLite type.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
