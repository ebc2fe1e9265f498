/*
 * Keeps the app's playback, UI, kids-mode and per-channel source-learning settings in the
 * Preferences DataStore reached through context.settingsDataStore. Each setting is read as a Flow
 * that maps every preferences snapshot to its value, with a default when the key is absent, and is
 * written through a suspend edit call. The per-channel preferred-source, buffer and strike maps
 * are stored as JSON object strings. Their writers decode the current string, change entries and
 * re-encode it inside one edit, so each write starts from the stored value. The decoders at the
 * bottom turn a missing or unparseable string into an empty map.
 */
package com.zalvavan.iptv.data

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.stringSetPreferencesKey
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import org.json.JSONObject

class SettingsStore(private val context: Context) {

  /**
   * These string names are the stored identifiers; renaming one leaves the old value unreachable,
   * and readers fall back to their defaults.
   */
  internal object Keys {
    val refresh = booleanPreferencesKey("refresh_on_start")
    val autoSwitch = booleanPreferencesKey("auto_switch")
    val lowSpeed = booleanPreferencesKey("low_speed")
    val simpleMode = booleanPreferencesKey("simple_mode")
    val tvChannelsSeeded = booleanPreferencesKey("tv_channels_seeded")
    val uiMode = stringPreferencesKey("ui_mode")
    val kidsMode = booleanPreferencesKey("kids_mode")
    val kidsPin = stringPreferencesKey("kids_pin")
    val kidsChannels = stringSetPreferencesKey("kids_channels")
    val preferredSources = stringPreferencesKey("preferred_sources")
    val lowSpeedCache = stringPreferencesKey("low_speed_cache")
    val lowSpeedStrikes = stringPreferencesKey("low_speed_strikes")
    val stableSources = stringSetPreferencesKey("stable_sources")
  }

  val refreshOnStart: Flow<Boolean> = context.settingsDataStore.data.map { it[Keys.refresh] ?: false }
  val autoSwitch: Flow<Boolean> = context.settingsDataStore.data.map { it[Keys.autoSwitch] ?: false }
  /**
   * lowSpeed and simpleMode read as true when unset, while the other booleans here read as false.
   */
  val lowSpeed: Flow<Boolean> = context.settingsDataStore.data.map { it[Keys.lowSpeed] ?: true }
  val simpleMode: Flow<Boolean> = context.settingsDataStore.data.map { it[Keys.simpleMode] ?: true }
  val tvChannelsSeeded: Flow<Boolean> = context.settingsDataStore.data.map { it[Keys.tvChannelsSeeded] ?: false }
  /**
   * Whatever string setUiMode stored is emitted unchanged; only an absent key yields
   * NavbarMode.AUTO.
   */
  val uiMode: Flow<String> = context.settingsDataStore.data.map { it[Keys.uiMode] ?: NavbarMode.AUTO }
  val kidsMode: Flow<Boolean> = context.settingsDataStore.data.map { it[Keys.kidsMode] ?: false }
  val kidsPin: Flow<String> = context.settingsDataStore.data.map { it[Keys.kidsPin] ?: "" }
  val kidsChannels: Flow<Set<String>> = context.settingsDataStore.data.map { it[Keys.kidsChannels] ?: emptySet() }
  /**
   * The three map flows re-decode JSON on every emission, so a corrupt stored string shows up as
   * an empty map rather than an error in the flow.
   */
  val preferredSources: Flow<Map<String, String>> =
    context.settingsDataStore.data.map { decodePreferred(it[Keys.preferredSources]) }
  val lowSpeedCache: Flow<Map<String, Int>> =
    context.settingsDataStore.data.map { decodeCache(it[Keys.lowSpeedCache]) }
  val lowSpeedStrikes: Flow<Map<String, Int>> =
    context.settingsDataStore.data.map { decodeCache(it[Keys.lowSpeedStrikes]) }
  val stableSources: Flow<Set<String>> =
    context.settingsDataStore.data.map { it[Keys.stableSources] ?: emptySet() }

  suspend fun setRefreshOnStart(value: Boolean) {
    context.settingsDataStore.edit { it[Keys.refresh] = value }
  }

  suspend fun setAutoSwitch(value: Boolean) {
    context.settingsDataStore.edit { it[Keys.autoSwitch] = value }
  }

  suspend fun setLowSpeed(value: Boolean) {
    context.settingsDataStore.edit { it[Keys.lowSpeed] = value }
  }

  suspend fun setSimpleMode(value: Boolean) {
    context.settingsDataStore.edit { it[Keys.simpleMode] = value }
  }

  suspend fun setTvChannelsSeeded(value: Boolean) {
    context.settingsDataStore.edit { it[Keys.tvChannelsSeeded] = value }
  }

  suspend fun setUiMode(value: String) {
    context.settingsDataStore.edit { it[Keys.uiMode] = value }
  }

  suspend fun setKidsMode(value: Boolean) {
    context.settingsDataStore.edit { it[Keys.kidsMode] = value }
  }

  suspend fun setKidsPin(value: String) {
    context.settingsDataStore.edit { it[Keys.kidsPin] = value }
  }

  /**
   * Overwrites the stored set with the given one, regardless of what is stored at that moment.
   */
  suspend fun setKidsChannels(value: Set<String>) {
    context.settingsDataStore.edit { it[Keys.kidsChannels] = value }
  }

  /** Changes the stored allowed set inside one edit, so each change starts from the last one. */
  suspend fun updateKidsChannels(change: (Set<String>) -> Set<String>) {
    context.settingsDataStore.edit { it[Keys.kidsChannels] = change(it[Keys.kidsChannels].orEmpty()) }
  }

  /** 把某个直播源记为稳定源。 */
  suspend fun rememberStable(sourceId: String) {
    // Blank ids are ignored; adding an id already in the set leaves the set as it was.
    if (sourceId.isBlank()) return
    context.settingsDataStore.edit { prefs ->
      prefs[Keys.stableSources] = prefs[Keys.stableSources].orEmpty() + sourceId
    }
  }

  /** 从稳定源集合中移除给定 ID，集合为空时删除该项。 */
  suspend fun forgetStable(sourceIds: Collection<String>) {
    if (sourceIds.isEmpty()) return
    context.settingsDataStore.edit { prefs ->
      val next = prefs[Keys.stableSources].orEmpty() - sourceIds.toSet()
      // Removing the key rather than storing an empty set makes stableSources read back through
      // its emptySet default.
      if (next.isEmpty()) prefs.remove(Keys.stableSources) else prefs[Keys.stableSources] = next
    }
  }

  /** 记住「频道 → sourceId」的首选源。 */
  suspend fun setPreferredSource(channelKey: String, sourceId: String) {
    if (channelKey.isBlank() || sourceId.isBlank()) return
    // Example: with {"news":"a"} stored, setPreferredSource("sports","b") stores
    // {"news":"a","sports":"b"}, and a later call for "news" replaces "a".
    context.settingsDataStore.edit { prefs ->
      prefs[Keys.preferredSources] = decodePreferred(prefs[Keys.preferredSources])
        .toMutableMap()
        .apply { this[channelKey] = sourceId }
        .let(::JSONObject)
        .toString()
    }
  }

  /** 记录频道所需的缓冲时长（毫秒）。 */
  suspend fun setLowSpeedCache(channelKey: String, cacheMs: Int) {
    // A zero or negative buffer is not stored, so an entry here is only removed by
    // clearLowSpeedChoice.
    if (channelKey.isBlank() || cacheMs <= 0) return
    context.settingsDataStore.edit { prefs ->
      val map = decodeCache(prefs[Keys.lowSpeedCache]).toMutableMap().apply { this[channelKey] = cacheMs }
      prefs[Keys.lowSpeedCache] = encodeCache(map)
    }
  }

  /** 记录频道的故障累计次数；次数不大于 0 时删除该条。 */
  suspend fun setLowSpeedStrikes(channelKey: String, count: Int) {
    if (channelKey.isBlank()) return
    context.settingsDataStore.edit { prefs ->
      val map = decodeCache(prefs[Keys.lowSpeedStrikes]).toMutableMap()
      // Example: with {"ch1":2} stored, setLowSpeedStrikes("ch1", 0) drops the entry, and the next
      // line then deletes the whole key.
      if (count <= 0) {
        map.remove(channelKey)
      } else {
        map[channelKey] = count
      }
      if (map.isEmpty()) prefs.remove(Keys.lowSpeedStrikes) else prefs[Keys.lowSpeedStrikes] = encodeCache(map)
    }
  }

  /**
   * 清除某台的选源记忆（首选源 + 缓冲学习 + 故障次数）。
   */
  suspend fun clearLowSpeedChoice(channelKey: String) {
    if (channelKey.isBlank()) return
    // All three maps are cleared in one edit, so a collector sees either none or all of the
    // entries for channelKey gone.
    context.settingsDataStore.edit { prefs ->
      val preferred = decodePreferred(prefs[Keys.preferredSources]).toMutableMap()
      preferred.remove(channelKey)
      // As with the other maps, an emptied map deletes its key instead of storing "{}".
      if (preferred.isEmpty()) prefs.remove(Keys.preferredSources)
      else prefs[Keys.preferredSources] = JSONObject(preferred).toString()

      val cache = decodeCache(prefs[Keys.lowSpeedCache]).toMutableMap()
      cache.remove(channelKey)
      if (cache.isEmpty()) prefs.remove(Keys.lowSpeedCache) else prefs[Keys.lowSpeedCache] = encodeCache(cache)

      val strikes = decodeCache(prefs[Keys.lowSpeedStrikes]).toMutableMap()
      strikes.remove(channelKey)
      if (strikes.isEmpty()) prefs.remove(Keys.lowSpeedStrikes)
      else prefs[Keys.lowSpeedStrikes] = encodeCache(strikes)
    }
  }
}

/**
 * Encodes both the buffer map and the strike map, which share decodeCache on the way back.
 */
internal fun encodeCache(map: Map<String, Int>): String = JSONObject(map).toString()

/** 解析 channelKey→sourceId 的 JSON，值去空白，空值丢弃，坏数据按空处理。 */
internal fun decodePreferred(saved: String?): Map<String, String> {
  if (saved == null) return emptyMap()
  return try {
    val json = JSONObject(saved)
    // optString returns the string form of non-string values, so a stored 5 becomes "5". Example:
    // {"a":" x ","b":"  "} yields {"a":"x"}, because the blank value is dropped after trimming.
    buildMap { json.keys().forEach { name -> put(name, json.optString(name, "").trim()) } }
      .filterValues { it.isNotEmpty() }
  } catch (_: Exception) {
    emptyMap()
  }
}

/** 解析 channelKey→整数 的 JSON，坏数据按空处理。 */
internal fun decodeCache(saved: String?): Map<String, Int> {
  if (saved == null) return emptyMap()
  return try {
    val json = JSONObject(saved)
    // getInt throws on a value it cannot convert to an int, and then the whole map is discarded,
    // not just that entry.
    buildMap { json.keys().forEach { put(it, json.getInt(it)) } }
  } catch (_: Exception) {
    emptyMap()
  }
}
