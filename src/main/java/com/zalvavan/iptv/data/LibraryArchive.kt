/*
 * Saves a SavedLibrary as a versioned JSON document in the shared Downloads folder and reads it
 * back. On Android Q and later, writes go through the MediaStore Downloads collection, which finds
 * the existing entry by display name or inserts a new one. On earlier versions, a plain file is
 * written under the public Downloads directory, and only when storage-write permission is granted.
 * Reads try MediaStore first and then the plain file path. The companion's encode and decode
 * convert between the library and JSON using the per-entity extension functions below.
 */
package com.zalvavan.iptv.data

import android.Manifest
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import androidx.core.content.ContextCompat
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

class LibraryArchive(private val context: Context) {

    /**
     * Any exception from encoding or I/O is caught by runCatching and discarded, so the caller
     * gets no signal that a save failed.
     */
    fun write(library: SavedLibrary) {
        runCatching {
            val bytes = encode(library).toByteArray(Charsets.UTF_8)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                writeMediaStore(bytes)
            } else {
                writeLegacy(bytes)
            }
        }
    }

    /**
     * On Q and later, the plain file path is tried only when MediaStore finds no matching entry.
     * Any exception becomes null, and so does text that decode rejects.
     */
    fun read(): SavedLibrary? {
        val text = runCatching {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                readMediaStore() ?: readLegacy()
            } else {
                readLegacy()
            }
        }.getOrNull() ?: return null
        return decode(text)
    }

    private fun writeMediaStore(bytes: ByteArray) {
        // The collection is the Downloads table on the primary external volume, the same one that
        // readMediaStore queries.
        val collection = MediaStore.Downloads.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
        val existing = find(collection)
        // Reusing the found row makes repeated saves overwrite one entry instead of inserting
        // another. If the insert fails, the method returns silently.
        val uri = existing ?: run {
            val values = ContentValues().apply {
                put(MediaStore.MediaColumns.DISPLAY_NAME, FILE_NAME)
                put(MediaStore.MediaColumns.MIME_TYPE, "application/json")
                put(MediaStore.MediaColumns.RELATIVE_PATH, RELATIVE_PATH)
                // IS_PENDING 0 marks the entry as complete, so it is visible as soon as it is
                // inserted.
                put(MediaStore.MediaColumns.IS_PENDING, 0)
            }
            context.contentResolver.insert(collection, values) ?: return
        }
        // Mode "wt" truncates before writing, so a shorter document leaves no trailing bytes of
        // the previous JSON.
        context.contentResolver.openOutputStream(uri, "wt")?.use { it.write(bytes) }
    }

    private fun readMediaStore(): String? {
        val collection = MediaStore.Downloads.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
        val uri = find(collection) ?: return null
        return context.contentResolver.openInputStream(uri)?.use {
            it.readBytes().toString(Charsets.UTF_8)
        }
    }

    /**
     * The query filters on display name only, not on RELATIVE_PATH. When several rows match, the
     * first row the cursor returns is used.
     */
    private fun find(collection: Uri): Uri? {
        val projection = arrayOf(MediaStore.MediaColumns._ID)
        val selection = "${MediaStore.MediaColumns.DISPLAY_NAME} = ?"
        context.contentResolver.query(collection, projection, selection, arrayOf(FILE_NAME), null)
            ?.use { cursor ->
                if (cursor.moveToFirst()) {
                    val id = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns._ID))
                    return ContentUris.withAppendedId(collection, id)
                }
            }
        return null
    }

    private fun writeLegacy(bytes: ByteArray) {
        // Without WRITE_EXTERNAL_STORAGE the save is skipped silently. Missing folders are created
        // first.
        if (!legacyAllowed()) return
        val dir = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), FOLDER)
        if (!dir.exists()) dir.mkdirs()
        File(dir, FILE_NAME).writeBytes(bytes)
    }

    private fun readLegacy(): String? {
        // The permission check applies only up to P. On Q and later this path is tried without it,
        // and a failed read becomes null through runCatching.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P && !legacyAllowed()) return null
        val file = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "$FOLDER/$FILE_NAME")
        return if (file.isFile) runCatching { file.readText(Charsets.UTF_8) }.getOrNull() else null
    }

    private fun legacyAllowed(): Boolean = ContextCompat.checkSelfPermission(
        context,
        Manifest.permission.WRITE_EXTERNAL_STORAGE,
    ) == PackageManager.PERMISSION_GRANTED

    companion object {
        private const val FOLDER = "看电视"
        private const val FILE_NAME = "看电视已存频道.json"
        private val RELATIVE_PATH = "${Environment.DIRECTORY_DOWNLOADS}/$FOLDER/"

        /**
         * The version value 1 must match the check in decode, or every saved library reads back as
         * null.
         */
        fun encode(library: SavedLibrary): String = JSONObject().apply {
            put("version", 1)
            put("channels", JSONArray().apply { library.channels.forEach { put(it.toJson()) } })
            put("sources", JSONArray().apply { library.sources.forEach { put(it.toJson()) } })
            // Built-in projects are not exported; only feeds of exported projects are kept.
            val customProjects = library.projects.filterNot(ProjectEntity::builtin)
            put("projects", JSONArray().apply { customProjects.forEach { put(it.toJson()) } })
            // Feeds are kept only for exported project ids. For example, with builtin project A
            // and custom project B, feeds of A are dropped and feeds of B are written.
            val customIds = customProjects.map(ProjectEntity::id).toSet()
            put("feeds", JSONArray().apply {
                library.feeds.filter { it.projectId in customIds }.forEach { put(it.toJson()) }
            })
        }.toString()

        /**
         * Returns null for unparsable text, for a version other than 1 (a missing version reads as
         * 0) or when no valid channel survives. Malformed entries are dropped one by one rather
         * than failing the whole import.
         */
        fun decode(text: String): SavedLibrary? {
            val root = runCatching { JSONObject(text) }.getOrNull() ?: return null
            if (root.optInt("version") != 1) return null
            val channels = root.optJSONArray("channels").mapObjects().mapNotNull { it.toChannel() }
            val sources = root.optJSONArray("sources").mapObjects().mapNotNull { it.toSource() }
            val projects = root.optJSONArray("projects").mapObjects().mapNotNull { it.toProject() }
            val feeds = root.optJSONArray("feeds").mapObjects().mapNotNull { it.toFeed() }
            if (channels.isEmpty()) return null
            return SavedLibrary(channels, sources, projects, feeds)
        }
    }
}

private fun ChannelEntity.toJson() = JSONObject().apply {
    put("channelKey", channelKey); put("displayName", displayName); put("category", category)
    // Absent optional values are written as JSONObject.NULL, so the key exists with a null value.
    // nullableString and nullableLong turn that back into null.
    put("logo", logo ?: JSONObject.NULL); put("favorite", favorite)
    put("lastPlayedAt", lastPlayedAt ?: JSONObject.NULL); put("createdAt", createdAt)
}

private fun SourceEntity.toJson() = JSONObject().apply {
    put("id", id); put("channelKey", channelKey); put("projectId", projectId); put("feedId", feedId)
    put("rawName", rawName); put("streamUrl", streamUrl); put("userAgent", userAgent ?: JSONObject.NULL)
    put("referer", referer ?: JSONObject.NULL); put("qualityRank", qualityRank); put("qualityLabel", qualityLabel)
    put("logo", logo ?: JSONObject.NULL); put("failed", failed)
}

private fun ProjectEntity.toJson() = JSONObject().apply {
    put("id", id); put("name", name); put("summary", summary); put("githubUrl", githubUrl)
    put("enabled", enabled); put("lastSuccessAt", lastSuccessAt ?: JSONObject.NULL)
    put("lastError", lastError ?: JSONObject.NULL); put("streamCount", streamCount); put("channelCount", channelCount)
}

private fun FeedEntity.toJson() = JSONObject().apply {
    put("id", id); put("projectId", projectId); put("name", name); put("urls", urls); put("enabled", enabled)
}

internal fun JSONObject.toChannel(): ChannelEntity? {
    // A blank channelKey rejects the entry. A blank displayName falls back to the key, and a blank
    // category falls back to a default label.
    val key = optString("channelKey").takeIf(String::isNotBlank) ?: return null
    return ChannelEntity(key, optString("displayName").ifBlank { key }, optString("category").ifBlank { "其他" },
        nullableString("logo"), optBoolean("favorite"), nullableLong("lastPlayedAt"), optLong("createdAt"))
}

internal fun JSONObject.toSource(): SourceEntity? {
    // A source needs a non-blank id, channelKey and streamUrl. Missing projectId and feedId become
    // empty strings, and qualityRank defaults to 0.
    val id = optString("id").takeIf(String::isNotBlank) ?: return null
    val key = optString("channelKey").takeIf(String::isNotBlank) ?: return null
    val url = optString("streamUrl").takeIf(String::isNotBlank) ?: return null
    return SourceEntity(id, key, optString("projectId"), optString("feedId"), optString("rawName"), url,
        nullableString("userAgent"), nullableString("referer"), optInt("qualityRank"),
        optString("qualityLabel").ifBlank { "自动" }, nullableString("logo"), optBoolean("failed"))
}

internal fun JSONObject.toProject(): ProjectEntity? {
    val id = optString("id").takeIf(String::isNotBlank) ?: return null
    // The builtin argument is always false on import, and enabled defaults to true when absent.
    return ProjectEntity(id, optString("name").ifBlank { id }, optString("summary"), optString("githubUrl"),
        false, optBoolean("enabled", true), nullableLong("lastSuccessAt"), nullableString("lastError"),
        optInt("streamCount"), optInt("channelCount"))
}

internal fun JSONObject.toFeed(): FeedEntity? {
    val id = optString("id").takeIf(String::isNotBlank) ?: return null
    // A feed whose projectId is blank is dropped, and a blank name gets a default label.
    val projectId = optString("projectId").takeIf(String::isNotBlank) ?: return null
    return FeedEntity(id, projectId, optString("name").ifBlank { "播放列表" }, optString("urls"), optBoolean("enabled", true))
}

internal fun JSONArray?.mapObjects(): List<JSONObject> =
    if (this == null) emptyList() else (0 until length()).mapNotNull(::optJSONObject)

private fun JSONObject.nullableString(name: String): String? =
    if (!has(name) || isNull(name)) null else optString(name).takeIf(String::isNotBlank)

private fun JSONObject.nullableLong(name: String): Long? =
    if (!has(name) || isNull(name)) null else optLong(name)
