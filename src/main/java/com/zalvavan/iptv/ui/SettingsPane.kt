/*
 * Renders the settings screen as a Compose tree driven by flows from the SettingsViewModel passed
 * in as vm. SettingsPane collects those flows into state, then shows either the main scrolling
 * list or, when kidsFolder is true, the kids-channel folder in its place. User actions go back out
 * as view-model calls. Enabling, changing or disabling the kids-mode PIN works differently: it
 * first sets pinPurpose, which opens KidsPinDialog and sends the entered code to the matching
 * call. The tv flag switches sizes, padding and focus handling so the same screen serves a D-pad
 * remote and touch.
 */
package com.zalvavan.iptv.ui

import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zalvavan.iptv.data.NavbarMode
import com.zalvavan.iptv.model.LibraryChannel
import com.zalvavan.iptv.ui.theme.Amber
import com.zalvavan.iptv.ui.theme.Mist
import com.zalvavan.iptv.ui.theme.Mute
import com.zalvavan.iptv.ui.theme.Panel
import com.zalvavan.iptv.ui.theme.Soft

/**
 * Top-level settings screen. The caller decides which page is visible through kidsFolder and the
 * two folder callbacks, while the PIN dialog state lives here.
 */
@Composable
fun SettingsPane(
    vm: SettingsViewModel,
    tv: Boolean,
    kidsFolder: Boolean,
    onOpenKidsFolder: () -> Unit,
    onCloseKidsFolder: () -> Unit
) {
    // Each collectAsState subscribes to one view-model flow, so a change there recomposes the pane
    // with the new value.
    val refreshOnStart by vm.refreshOnStart.collectAsState()
    val autoSwitch by vm.autoSwitch.collectAsState()
    val lowSpeed by vm.lowSpeed.collectAsState()
    val simple by vm.simpleMode.collectAsState()
    val uiMode by vm.uiMode.collectAsState()
    val kidsMode by vm.kidsMode.collectAsState()
    val kidsChannels by vm.kidsChannels.collectAsState()
    val saved by vm.savedChannels.collectAsState()
    val hasPin by vm.hasPin.collectAsState()
    // Non-null while a PIN dialog is open. The value picks both the dialog title and which
    // view-model call receives the confirmed PIN. Being remembered here, it is lost if the pane
    // leaves composition.
    var pinPurpose by remember { mutableStateOf<PinPurpose?>(null) }
    val pad = if (tv) 28.dp else 16.dp
    // Counts only saved channels whose key is in the kids set, so keys for channels no longer
    // saved are ignored. For example, saved keys {a, b, c} with kids set {b, d} give 1.
    val allowedCount = saved.count { it.channelKey in kidsChannels }

    // The dialog is composed before the folder branch returns, so it can appear over either page.
    pinPurpose?.let { purpose ->
        KidsPinDialog(
            title = when (purpose) {
                PinPurpose.Enable -> "设置 4 位密码"
                PinPurpose.Change -> "设置新的 4 位密码"
                PinPurpose.Disable -> "输入密码，关闭儿童模式"
            },
            tv = tv,
            onDismiss = { pinPurpose = null },
            onConfirm = { pin ->
                when (purpose) {
                    // Enable and Change clear pinPurpose right after the call, without waiting for
                    // any result from the view model.
                    PinPurpose.Enable -> vm.setPinAndEnable(pin)
                    PinPurpose.Change -> vm.changePin(pin)
                    // disableKids hands its verdict to the callback instead of returning it. A
                    // false ok leaves pinPurpose set, so the dialog stays composed and keeps the
                    // digits already entered.
                    PinPurpose.Disable -> vm.disableKids(pin) { ok -> if (ok) pinPurpose = null }
                }
                // Disabling closes the dialog only once the PIN has been accepted
                if (purpose != PinPurpose.Disable) pinPurpose = null
            }
        )
    }

    // The folder replaces the whole list instead of stacking over it. The return below keeps the
    // LazyColumn from being composed alongside it.
    if (kidsFolder) {
        KidsChannelFolder(
            vm = vm,
            tv = tv,
            kidsMode = kidsMode,
            kidsChannels = kidsChannels,
            saved = saved,
            allowedCount = allowedCount,
            onBack = onCloseKidsFolder
        )
        return
    }

    // All settings sit in a single LazyColumn item and compose as one block; only the trailing
    // spacer is a separate item.
    LazyColumn(
        Modifier
            .fillMaxSize()
            .padding(horizontal = pad, vertical = if (tv) 20.dp else 12.dp),
        verticalArrangement = Arrangement.spacedBy(0.dp)
    ) {
        item {
            Text("清泉供给", color = Mist, fontSize = if (tv) 32.sp else 24.sp,
                fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(6.dp))
            Text("接上自己的订阅地址，就能直接刷新和播放。地址、收藏和记录都只保存在这台设备上。",
                color = Mute, fontSize = 12.sp)
            Spacer(Modifier.height(18.dp))
            SettingSwitch(
                "进入 App 自动刷新",
                "每次启动后在后台更新频道信息和有效性",
                refreshOnStart, tv
            ) { vm.setRefreshOnStart(it) }

            SectionHead("体验")
            Text("风格", color = Mist, fontSize = 14.sp, fontWeight = FontWeight.Medium)
            Text("补充信息什么时候显示。频道名始终显示。", color = Mute, fontSize = 12.sp)
            Row(
                Modifier.fillMaxWidth().padding(vertical = 6.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                // Each pair is a stored mode id and its label. A chip shows as selected when
                // uiMode equals its id, and tapping it stores that id, so a uiMode value outside
                // this list leaves no chip selected.
                listOf(
                    NavbarMode.AUTO to "自动", NavbarMode.FADED to "常显淡",
                    NavbarMode.ALWAYS to "总显示", NavbarMode.OFF to "隐藏"
                ).forEach { (id, label) ->
                    PillChip(label, uiMode == id, tv) { vm.setUiMode(id) }
                }
            }
            SettingSwitch(
                "简洁播放",
                "提前收起顶部和底部控制栏，让画面更完整",
                simple, tv
            ) { vm.setSimpleMode(it) }

            SectionHead("播放")
            SettingSwitch("断流自动换源", "连续 3 次无画面时，自动换到质量更高的源", autoSwitch, tv) {
                vm.setAutoSwitch(it)
            }
            SettingSwitch("允许低速源", "开启后会保留速度较慢的源；默认只用较快可用的源", lowSpeed, tv) {
                vm.setLowSpeed(it)
            }

            SectionHead("实用")
            // The PIN-change row is added only when hasPin is true, so this list can only reach
            // PinPurpose.Change after a PIN exists.
            val actions = listOf("刷新本地时移" to "local") +
                if (hasPin) listOf("修改儿童模式密码" to "pin") else emptyList()
            actions.forEach { (label, act) ->
                val src = remember { MutableInteractionSource() }
                val f by src.collectIsFocusedAsState()
                Surface(
                    Modifier
                        .fillMaxWidth()
                        .padding(vertical = 3.dp)
                        .clip(RoundedCornerShape(12.dp))
                        .clickable(interactionSource = src, indication = LocalIndication.current) {
                            // Dispatch uses the act tag from the pairs above, not the visible
                            // label.
                            when (act) {
                                "local" -> vm.refreshLocal()
                                "pin" -> pinPurpose = PinPurpose.Change
                            }
                        }
                        .then(if (f) Modifier.border(4.dp, Amber, RoundedCornerShape(12.dp)) else Modifier),
                    color = if (f) Soft else Color.Transparent
                ) {
                    Text(label, Modifier.padding(12.dp), color = Mist, fontSize = 15.sp)
                }
            }

            SectionHead("儿童模式")
            Text("关闭时，所有频道都可以播放；打开后，只能播放家长选定的频道。",
                color = Mute, fontSize = 12.sp)
            // Shows the same allowedCount as the folder header, so the two always agree on how
            // many saved channels are allowed.
            KidsFolderEntry(
                tv = tv,
                count = allowedCount,
                kidsMode = kidsMode,
                onOpen = onOpenKidsFolder
            )
            Text(
                "点进去给频道打勾，就像给相册选照片。",
                color = Mute, fontSize = 11.sp
            )
            // Three cases decide what happens. Turning kids mode on with no PIN opens the Enable
            // dialog. Turning it on with a PIN enables it directly. Turning it off always goes
            // through the Disable dialog and the PIN check.
            SettingSwitch("儿童模式", if (kidsMode) "已开启" else "未开启", kidsMode, tv) { want ->
                when {
                    want && !hasPin -> pinPurpose = PinPurpose.Enable
                    want -> vm.enableKids()
                    else -> pinPurpose = PinPurpose.Disable
                }
            }
            // The first-time hint disappears once hasPin becomes true.
            if (!hasPin) {
                Text("首次开启需要设置一个 4 位数字密码，防止孩子误关。",
                    color = Mute, fontSize = 11.sp)
            }

            SectionHead("关于")
            Text("清泉供给公版", color = Soft, fontWeight = FontWeight.Medium, fontSize = 14.sp)
            Text("未审核资源，请使用个人可获得的订阅地址。", color = Mute, fontSize = 11.sp)
        }
        item { Spacer(Modifier.height(24.dp)) }
    }
}

/**
 * Tappable row leading into the kids folder, with a subtitle chosen in priority order. With
 * kidsMode on it shows the locked text with the count, even when the count is 0. Otherwise it
 * shows the empty hint when count is 0, and the count in every other case.
 */
@Composable
internal fun KidsFolderEntry(tv: Boolean, count: Int, kidsMode: Boolean, onOpen: () -> Unit) {
    Surface(
        Modifier.fillMaxWidth().focusFrame(tv).pressable(onOpen),
        shape = RoundedCornerShape(14.dp),
        color = Panel
    ) {
        Row(
            Modifier.padding(horizontal = 12.dp, vertical = 14.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(Icons.Filled.Folder, null, tint = Amber)
            Column(Modifier.weight(1f).padding(horizontal = 12.dp)) {
                Text(
                    "儿童频道",
                    color = Mist,
                    fontSize = if (tv) 18.sp else 16.sp,
                    fontWeight = FontWeight.Medium
                )
                Text(
                    if (kidsMode) {
                        "已规定 $count 个，关闭儿童模式后才能改"
                    } else if (count == 0) {
                        "还没有勾选"
                    } else {
                        "已勾选 $count 个"
                    },
                    color = Mute,
                    fontSize = 12.sp
                )
            }
            Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, "打开", tint = Mute)
        }
    }
}

/**
 * Lists saved channels and ticks those whose key is in kidsChannels. While kidsMode is on, taps do
 * nothing and the bulk-select button is hidden, so the selection is read-only until kids mode is
 * off.
 */
@Composable
private fun KidsChannelFolder(
    vm: SettingsViewModel,
    tv: Boolean,
    kidsMode: Boolean,
    kidsChannels: Set<String>,
    saved: List<LibraryChannel>,
    allowedCount: Int,
    onBack: () -> Unit
) {
    val pad = if (tv) 28.dp else 16.dp
    Column(
        Modifier
            .fillMaxSize()
            .padding(horizontal = pad, vertical = 12.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onBack, modifier = Modifier.focusFrame(tv)) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, "返回儿童模式设置", tint = Mist)
            }
            Column(Modifier.weight(1f)) {
                Text(
                    "儿童频道",
                    color = Mist,
                    fontSize = if (tv) 28.sp else 22.sp,
                    fontWeight = FontWeight.Bold
                )
                Text(
                    if (kidsMode) {
                        "儿童模式已打开，只能播放 $allowedCount 个规定频道。"
                    } else {
                        "勾选儿童可以播放的频道。"
                    },
                    color = Mute,
                    fontSize = 12.sp
                )
            }
        }
        Spacer(Modifier.height(8.dp))
        // The bulk-select button is only composed while the selection can still change.
        if (!kidsMode) {
            Button(onClick = vm::selectSuggestedKids, modifier = Modifier.focusFrame(tv)) {
                Text("全选卡通频道")
            }
            Spacer(Modifier.height(8.dp))
        }
        // An empty saved list shows a wait message instead of a list with nothing to tick.
        if (saved.isEmpty()) {
            Text("频道还在更新，请稍候再勾选。", color = Mute, fontSize = 13.sp)
        } else {
            LazyColumn(
                contentPadding = PaddingValues(bottom = 24.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                // Items are keyed by channelKey so each row's state follows its channel when the
                // list changes. LazyColumn requires unique keys, so saved must not hold two
                // channels with the same key.
                items(saved.size, key = { saved[it].channelKey }) { i ->
                    val ch = saved[i]
                    // Program and favourite are left empty here, so a tap is the only input that
                    // acts, and only when kids mode is off.
                    ChannelRow(
                        channel = ch,
                        tv = tv,
                        onOpen = {
                            if (!kidsMode) vm.toggleKidsChannel(ch.channelKey, ch.channelKey !in kidsChannels)
                        },
                        onFavorite = {},
                        onResolve = {},
                        icon = { Favicon(url = ch.logo, size = 28) },
                        tail = if (ch.channelKey in kidsChannels) {
                            {
                                // Only allowed channels get this check mark as a tail; other rows
                                // get a null tail.
                                Icon(Icons.Filled.Check, "已允许", tint = Amber)
                            }
                        } else null
                    )
                }
            }
        }
    }
}

/**
 * Collects exactly four digits through an on-screen keypad, so it can be driven by a remote.
 * Confirm is enabled only at length 4 and passes the string to onConfirm. The digits live in
 * remembered state, so a newly opened dialog starts empty.
 */
@Composable
private fun KidsPinDialog(
    title: String,
    tv: Boolean,
    onDismiss: () -> Unit,
    onConfirm: (String) -> Unit
) {
    var pin by remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = { onConfirm(pin) }, enabled = pin.length == 4) { Text("确定") }
        },
        dismissButton = { TextButton(onDismiss) { Text("取消") } },
        title = { Text(title) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Shows one dot per digit and never the digits themselves. For example, three
                // digits repeat "● " three times and trim drops the last space, giving "● ● ●".
                Text(
                    if (pin.isEmpty()) "请输入 4 位数字" else "● ".repeat(pin.length).trim(),
                    color = Mist,
                    fontSize = 18.sp
                )
                listOf(
                    listOf("1", "2", "3"),
                    listOf("4", "5", "6"),
                    listOf("7", "8", "9"),
                    listOf("清空", "0", "删除")
                ).forEach { row ->
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Clear empties the PIN and delete drops the last character, doing nothing
                        // when it is already empty. A digit is appended only below length 4, so a
                        // fifth press leaves "1234" unchanged.
                        row.forEach { k ->
                            Button(onClick = {
                                pin = when (k) {
                                    "清空" -> ""
                                    "删除" -> pin.dropLast(1)
                                    else -> if (pin.length < 4) pin + k else pin
                                }
                            }, modifier = Modifier.focusFrame(tv)) { Text(k) }
                        }
                    }
                }
            }
        }
    )
}

/**
 * Labelled switch row with two input modes. On touch the Switch takes taps itself. On TV it gets a
 * null callback and cannot take focus, so it only shows the value while the row handles the press.
 */
@Composable
internal fun SettingSwitch(
    title: String,
    detail: String,
    checked: Boolean,
    tv: Boolean,
    onChange: (Boolean) -> Unit
) {
    // hasFocus rather than isFocused keeps the highlight on when focus sits on a child of the row.
    var focused by remember { mutableStateOf(false) }
    // Focus tracking, border, background and click are applied before the inner padding, so the
    // frame and tap area cover the padded content. The highlight only appears when tv is true.
    Row(
        Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp)
            .onFocusChanged { focused = it.hasFocus }
            .border(
                if (tv && focused) 4.dp else 0.dp,
                if (tv && focused) Amber else Color.Transparent,
                RoundedCornerShape(12.dp)
            )
            .background(
                if (tv && focused) Color(0xFF3A2E1A) else Color.Transparent,
                RoundedCornerShape(12.dp)
            )
            // On TV the whole row is the focus target and toggles the value
            .then(if (tv) Modifier.clickable { onChange(!checked) } else Modifier)
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(Modifier.weight(1f).padding(end = 12.dp)) {
            Text(
                title, color = if (tv && focused) Amber else Mist,
                fontSize = if (tv) 18.sp else 16.sp, fontWeight = FontWeight.Medium
            )
            Text(detail, color = Mute, fontSize = 13.sp)
        }
        // The Switch's own focus is turned off on TV so D-pad focus never stops on it, which would
        // trap the press where the null callback ignores it.
        Switch(
            checked, if (tv) null else onChange,
            modifier = Modifier.focusProperties { canFocus = !tv }
        )
    }
}
