/*
 * Backs a settings screen by exposing persisted preferences and the saved channel library as state
 * flows, and by writing user changes back through coroutines in viewModelScope. One-off
 * user-facing messages travel through a shared flow rather than state, so each is delivered once.
 * Kids mode ties three things together: the allowed channel set, a four-digit PIN mirrored into
 * memory from the settings store, and the mode flag. The code refuses to enable kids mode until
 * both channels and PIN exist, and requires the PIN to leave it.
 */
package com.zalvavan.iptv.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.zalvavan.iptv.IptvApp
import com.zalvavan.iptv.data.IptvRepository
import com.zalvavan.iptv.data.NavbarMode
import com.zalvavan.iptv.data.SettingsStore
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class SettingsViewModel(
    private val settings: SettingsStore,
    private val repository: IptvRepository
) : ViewModel() {
    /**
     * With no replay, a message reaches only current collectors. The extra buffer of 4 lets emits
     * and tryEmit go through without waiting while a slow collector catches up.
     */
    private val messages = MutableSharedFlow<String>(extraBufferCapacity = 4)
    val message: SharedFlow<String> = messages.asSharedFlow()

    /**
     * Each flow stays collected for 5 seconds after the last subscriber leaves. Until the store
     * emits, `.value` returns the default given here.
     */
    val refreshOnStart = settings.refreshOnStart.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), true)
    val autoSwitch = settings.autoSwitch.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), true)
    val lowSpeed = settings.lowSpeed.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), false)
    val simpleMode = settings.simpleMode.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), true)
    val uiMode = settings.uiMode.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), NavbarMode.AUTO)
    val kidsMode = settings.kidsMode.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), false)
    val kidsChannels = settings.kidsChannels.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptySet())
    val savedChannels = repository.observeLibrary()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())
    /**
     * True only for a stored PIN of exactly four characters, so an empty PIN reads as no PIN.
     */
    val hasPin = settings.kidsPin.map { it.length == 4 }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), false)

    // Latest stored PIN, kept in sync with the settings store.
    private var storedPin = ""

    init {
        viewModelScope.launch {
            // Runs for the ViewModel's lifetime. Until the first value arrives, storedPin stays
            // empty, so the PIN checks below fail.
            settings.kidsPin.collect { storedPin = it }
        }
    }

    fun setRefreshOnStart(value: Boolean) {
        viewModelScope.launch { settings.setRefreshOnStart(value) }
    }

    fun setAutoSwitch(value: Boolean) {
        viewModelScope.launch { settings.setAutoSwitch(value) }
    }

    fun setLowSpeed(value: Boolean) {
        viewModelScope.launch { settings.setLowSpeed(value) }
    }

    fun setSimpleMode(value: Boolean) {
        viewModelScope.launch { settings.setSimpleMode(value) }
    }

    fun setUiMode(value: String) {
        viewModelScope.launch { settings.setUiMode(value) }
    }

    /** Refreshes the saved library, as the library screen's refresh does. */
    fun refreshLocal() {
        viewModelScope.launch { repository.refreshAll() }
    }

    fun deleteFailed() {
        viewModelScope.launch {
            val deleted = repository.deleteFailed(null)
            // tryEmit does not suspend; it returns false instead of waiting when the buffer is
            // full.
            messages.tryEmit(if (deleted == 0) "没有失效播放源" else "已删除 $deleted 条失效播放源")
        }
    }

    fun toggleKidsChannel(key: String, allowed: Boolean) {
        // Channel choices are locked while kids mode is on, so they can only change after the PIN
        // check.
        if (kidsMode.value) return
        viewModelScope.launch {
            settings.updateKidsChannels { if (allowed) it + key else it - key }
        }
    }

    fun selectSuggestedKids() {
        if (kidsMode.value) return
        // Reads the current snapshot, which is empty until the library flow has produced a value.
        // Matching keys are added to a set, so an already allowed channel is not duplicated.
        val keys = savedChannels.value
            .filter { KidsChannels.matches(it.displayName, it.category) }
            .map { it.channelKey }
        viewModelScope.launch {
            if (keys.isEmpty()) {
                messages.emit("已存频道里没有少儿、卡通或动画")
            } else {
                settings.updateKidsChannels { it + keys }
                messages.emit("已勾选 ${keys.size} 个少儿频道")
            }
        }
    }

    fun enableKids() {
        viewModelScope.launch {
            // The channel check comes first, so a user with neither channels nor PIN is told about
            // channels.
            if (allowedSavedKeys().isEmpty()) {
                messages.emit("请先勾选儿童可以播放的频道")
            } else if (storedPin.length != 4) {
                messages.emit("请先设置 4 位密码")
            } else {
                settings.setKidsMode(true)
                messages.emit("已打开儿童模式")
            }
        }
    }

    fun setPinAndEnable(pin: String) {
        // Input like "12a4" or "123" returns without any message.
        if (pin.length != 4 || !pin.all(Char::isDigit)) return
        viewModelScope.launch {
            if (allowedSavedKeys().isEmpty()) {
                messages.emit("请先勾选儿童可以播放的频道")
                return@launch
            }
            settings.setKidsPin(pin)
            // Set directly so disableKids can check the new PIN before the collector in init sees
            // it.
            storedPin = pin
            settings.setKidsMode(true)
            messages.emit("已打开儿童模式")
        }
    }

    fun changePin(pin: String) {
        if (kidsMode.value || pin.length != 4 || !pin.all(Char::isDigit)) return
        viewModelScope.launch {
            settings.setKidsPin(pin)
            storedPin = pin
            messages.emit("已更新儿童模式密码")
        }
    }

    fun disableKids(pin: String, onResult: (Boolean) -> Unit) {
        viewModelScope.launch {
            // The length check stops an empty input from matching an empty stored PIN.
            val ok = storedPin.length == 4 && pin == storedPin
            if (ok) settings.setKidsMode(false)
            messages.emit(if (ok) "已关闭儿童模式" else "密码不对")
            onResult(ok)
        }
    }

    private fun allowedSavedKeys(): Set<String> {
        // Only allowed keys that are still in the library count. For example, allowed {a,b,c} and
        // saved {b,c,d} give {b,c}.
        val saved = savedChannels.value.map { it.channelKey }.toSet()
        return kidsChannels.value.intersect(saved)
    }

    companion object {
        fun factory(app: IptvApp): ViewModelProvider.Factory = object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T {
                // The requested class is not inspected; every call builds a SettingsViewModel from
                // the app container.
                return SettingsViewModel(app.container.settings, app.container.repository) as T
            }
        }
    }
}
