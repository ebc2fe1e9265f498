/*
 * Builds the settings section of a lazy list: a heading, four switches bound to view-model
 * setters, a row of interface-mode chips, then the kids-mode switch, its folder entry and an
 * optional PIN-change button. Each switch shows the value of a State passed in by the caller and
 * writes back only through the view model, so what it displays follows the caller's state. The
 * kids-mode switch and the PIN button may instead store a PinPurpose in the shared pinPurpose
 * state, leaving any PIN prompt to whatever reads it. The tv flag enlarges the heading and adds
 * focus framing to the chips and button.
 */
package com.zalvavan.iptv.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.zalvavan.iptv.model.LibraryChannel
import com.zalvavan.iptv.ui.theme.Mist
import com.zalvavan.iptv.ui.theme.Mute

/** Fragment of the LazyColumn for the settings branch. */
@Composable
internal fun LazyItemScope.SettingsPaneItemContent(
    tv: Boolean,
    vm: SettingsViewModel,
    kidsChannels: State<Set<String>>,
    saved: State<List<LibraryChannel>>,
    hasPin: State<Boolean>,
    allowedCount: Int,
    onOpenKidsFolder: () -> Unit,
    refresh: State<Boolean>,
    autoSwitch: State<Boolean>,
    lowSpeed: State<Boolean>,
    simpleMode: State<Boolean>,
    uiMode: State<String>,
    kidsMode: State<Boolean>,
    pinPurpose: MutableState<PinPurpose?>,
) {
    Text("设置", color = Mist, fontSize = if (tv) 34.sp else 28.sp, fontWeight = FontWeight.Bold)
    Spacer(Modifier.height(16.dp))
    // remember(vm) keeps the same function reference across recompositions while vm stays the
    // same, so SettingSwitch gets a stable onChange; the following toggles use the same pattern.
    val refreshToggle = remember(vm) { vm::setRefreshOnStart }
    SettingSwitch(
        "启动时更新频道地址",
        "打开后对照 TVIP 列表。没有变化就跳过，有变化时只改动 IP 变化、新增或失效的地址。",
        refresh.value,
        tv,
        onChange = refreshToggle,
    )
    val autoSwitchToggle = remember(vm) { vm::setAutoSwitch }
    SettingSwitch(
        "播放失败自动换地址",
        "当前地址无法播放时，按清晰度继续尝试下一个。",
        autoSwitch.value,
        tv,
        onChange = autoSwitchToggle,
    )
    val lowSpeedToggle = remember(vm) { vm::setLowSpeed }
    SettingSwitch(
        "低网速模式",
        "卡住满 5 次，或一次超过 15 秒，就换下一个。实际播出更久的排到最前；连续播出 1 分钟也会直接采用，并按最长的一次卡住时间先缓存再播放。",
        lowSpeed.value,
        tv,
        onChange = lowSpeedToggle,
    )
    val simpleModeToggle = remember(vm) { vm::setSimpleMode }
    SettingSwitch(
        "电视端简易模式",
        "像有线电视一样使用。启动后继续播放上次的频道，上下键和数字键换台，确定键打开左侧菜单。地址失效后自动更换。",
        simpleMode.value,
        tv,
        onChange = simpleModeToggle,
    )
    Spacer(Modifier.height(8.dp))
    Text("界面", color = Mist, fontWeight = FontWeight.Medium)
    Text("电视上用方向键选择，手机上用触控。", color = Mute, fontSize = 13.sp)
    Spacer(Modifier.height(8.dp))
    Row(verticalAlignment = Alignment.Top) {
        // Each pair is a stored value and its label; a chip is selected only when uiMode.value
        // equals its stored value, so any other string leaves all three chips unselected.
        listOf("auto" to "自动", "phone" to "手机", "tv" to "电视")
            .forEach { (value, label) ->
                val selected = uiMode.value == value
                // Keyed on value as well, so each chip keeps its own lambda; for example, the
                // third chip calls vm.setUiMode("tv").
                val onSelect = remember(vm, value) { { vm.setUiMode(value) } }
                FilterChip(
                    selected = selected,
                    onClick = onSelect,
                    label = { Text(label) },
                    modifier = Modifier.padding(end = 8.dp).focusFrame(tv),
                )
            }
    }
    Spacer(Modifier.height(8.dp))
    HorizontalDivider()
    Spacer(Modifier.height(8.dp))
    // Turning on asks for a new PIN only when no PIN is set yet and some saved channel is
    // marked as a kids channel; otherwise kids mode is enabled directly. Turning off always
    // asks for the PIN.
    val kidsToggle = remember(kidsChannels, saved, vm, hasPin) {
        { turnOn: Boolean ->
            if (turnOn) {
                // An empty kids set enables kids mode without looking at the saved channels at
                // all.
                if (kidsChannels.value.isEmpty()) {
                    vm.enableKids()
                } else {
                    // Example: kids set {"a"} with saved keys ["b"] gives false and enables
                    // directly; if a saved key is "a" and no PIN exists, pinPurpose becomes
                    // Enable.
                    val anyKid = saved.value.any { it.channelKey in kidsChannels.value }
                    if (anyKid) {
                        if (!hasPin.value) pinPurpose.value = PinPurpose.Enable
                        else vm.enableKids()
                    } else {
                        vm.enableKids()
                    }
                }
            } else {
                pinPurpose.value = PinPurpose.Disable
            }
        }
    }
    SettingSwitch(
        "儿童模式",
        "打开后只能播放「儿童频道」里勾选的频道。关闭时需要 4 位数字密码。",
        kidsMode.value,
        tv,
        onChange = kidsToggle,
    )
    Spacer(Modifier.height(4.dp))
    KidsFolderEntry(tv, allowedCount, kidsMode.value, onOpenKidsFolder)
    // The change-PIN button appears only while kids mode is off and a PIN exists; with kids mode
    // on it is hidden even if a PIN is set.
    if (!kidsMode.value && hasPin.value) {
        Spacer(Modifier.height(8.dp))
        val onChangePin = remember { { pinPurpose.value = PinPurpose.Change } }
        Button(
            onClick = onChangePin,
            modifier = Modifier.focusFrame(tv),
        ) { Text("修改 4 位 PIN") }
    }
}
