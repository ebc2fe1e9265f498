/*
 * Builds the home screen for phone and TV. Both entry points get the library and settings view
 * models for the app and pass them to one shared body. That body keeps the selected tab and an
 * open kids-folder flag in saveable state, and it shows either the channel list or the settings
 * pane. On TV a side rail replaces the bottom bar, and an outside menu request can force a tab. A
 * one-time startup check may also jump straight into the player on the most recently played
 * channel. Two back handlers share back presses depending on simple mode and the folder flag.
 */
package com.zalvavan.iptv.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.zalvavan.iptv.IptvApp
import com.zalvavan.iptv.PlayerActivity
import com.zalvavan.iptv.ui.theme.Amber
import com.zalvavan.iptv.ui.theme.Ink
import com.zalvavan.iptv.ui.theme.Panel
import com.zalvavan.iptv.ui.theme.PanelHigh
import kotlinx.coroutines.flow.first

@Composable
fun PhoneHome(app: IptvApp) {
    // viewModel with a factory returns the existing instance for the current owner on
    // recomposition, so the factory only runs when none exists yet.
    val libraryVm: LibraryViewModel = viewModel(factory = LibraryViewModel.factory(app))
    val settingsVm: SettingsViewModel = viewModel(factory = SettingsViewModel.factory(app))
    HomeContent(libraryVm, settingsVm, tv = false)
}

@Composable
fun TvHome(app: IptvApp) {
    val libraryVm: LibraryViewModel = viewModel(factory = LibraryViewModel.factory(app))
    val settingsVm: SettingsViewModel = viewModel(factory = SettingsViewModel.factory(app))
    val context = LocalContext.current
    // TvSimpleMenu.tab 里的菜单页请求交给 HomeContent 切换，切完后清空。
    val menuTab by TvSimpleMenu.tab.collectAsState()
    // Saveable, so the startup jump survives configuration changes and does not launch the player
    // a second time when the activity is recreated.
    var booted by rememberSaveable { mutableStateOf(false) }
    LaunchedEffect(Unit) {
        // suppressResume is checked before booted is set, so a suppressed start leaves booted
        // false and a later recreation of this screen checks again.
        if (booted || TvSimpleMenu.suppressResume) return@LaunchedEffect
        booted = true
        // 设置「简单模式」：TV 开机直接进上次的频道。只在第一次组合时判断，
        // 从设置里切回简单模式不会突然跳走。
        if (!app.container.settings.simpleMode.first()) return@LaunchedEffect
        // 儿童模式下只认放行的频道，没有可放行的就留在主页。
        val kids = app.container.settings.kidsMode.first()
        // Each first() reads the current value once without subscribing.
        val allowed = app.container.settings.kidsChannels.first()
        val all = app.container.repository.observeLibrary().first()
        // Example: with kids mode on, allowed = {a} and a library holding a and b, only a stays in
        // the pool.
        val pool = if (kids) all.filter { it.channelKey in allowed } else all
        // Never-played channels (null lastPlayedAt) drop out, and the largest timestamp wins, so
        // 100 versus 250 picks 250. An empty pool returns without launching anything.
        val last = pool.filter { it.lastPlayedAt != null }
            .maxByOrNull { it.lastPlayedAt ?: 0L } ?: return@LaunchedEffect
        context.startActivity(PlayerActivity.intent(context, last.channelKey))
    }
    HomeContent(
        libraryVm, settingsVm, tv = true,
        requestedTab = menuTab, onTabApplied = { TvSimpleMenu.tab.value = null },
    )
}

@Composable
private fun HomeContent(
    libraryVm: LibraryViewModel,
    settingsVm: SettingsViewModel,
    tv: Boolean,
    requestedTab: Int? = null,
    onTabApplied: () -> Unit = {},
) {
    val snackbar = remember { SnackbarHostState() }
    // Index 0 is channels and any other value is settings, matching Section and both navigation
    // lists.
    var tab by rememberSaveable { mutableIntStateOf(0) }
    var kidsFolderOpen by rememberSaveable { mutableStateOf(false) }
    val simpleMode by settingsVm.simpleMode.collectAsState()
    val library by libraryVm.ui.collectAsState()
    val context = LocalContext.current

    // 有菜单页请求时切到那一页并关掉儿童文件夹。只在请求变化那一次生效，之后用户自己切页不受干扰。
    LaunchedEffect(requestedTab) {
        // onTabApplied resets the request to null, so asking for the same tab again later is a new
        // key and triggers this effect again.
        if (requestedTab != null) {
            tab = requestedTab
            kidsFolderOpen = false
            onTabApplied()
        }
    }

    LaunchedEffect(settingsVm) {
        // showSnackbar suspends until the snackbar is dismissed, so later messages wait their
        // turn. The effect is keyed on the view model and only restarts for a different instance.
        settingsVm.message.collect { snackbar.showSnackbar(it) }
    }

    val openPlayer: (String) -> Unit = { key ->
        context.startActivity(PlayerActivity.intent(context, key))
    }

    // 简单模式的电视上，主页按返回直接回到上一个频道；儿童文件夹打开时不接管。
    val resumeKey = library.lastChannelKey
    // Example: TV, simple mode, folder closed and lastChannelKey "x" enables the resume handler. A
    // null key disables it.
    val allowAutoResume = tv && simpleMode && !kidsFolderOpen && resumeKey != null
    // The non-null assertion relies on allowAutoResume requiring a key. The two back handlers are
    // never enabled together, because this one requires the folder to be closed.
    BackHandler(enabled = allowAutoResume) { openPlayer(resumeKey!!) }

    // 儿童文件夹打开时，返回键先关掉文件夹。
    BackHandler(enabled = kidsFolderOpen) { kidsFolderOpen = false }

    if (tv) {
        Scaffold(
            snackbarHost = { SnackbarHost(snackbar) },
            containerColor = Ink,
        ) { pad ->
            Row(Modifier.fillMaxSize().padding(pad)) {
                // Choosing a rail entry always closes the kids folder, even when re-selecting the
                // current tab.
                TvRail(tab) { tab = it; kidsFolderOpen = false }
                // The pane takes all width left after the fixed rail.
                Box(Modifier.weight(1f)) {
                    Section(tab, kidsFolderOpen, libraryVm, settingsVm, tv = true,
                        onOpenPlayer = openPlayer,
                        onOpenKidsFolder = { kidsFolderOpen = true },
                        onCloseKidsFolder = { kidsFolderOpen = false })
                }
            }
        }
    } else {
        Scaffold(
            // 儿童文件夹打开时收起底栏。
            bottomBar = {
                if (!kidsFolderOpen) {
                    // The bar is only composed while the folder is closed, so on phone the tab
                    // cannot change with the folder open, and its onClick leaves the flag alone.
                    NavigationBar(containerColor = Panel) {
                        listOf(0 to "频道", 1 to "设置").forEach { (index, label) ->
                            NavigationBarItem(
                                selected = tab == index,
                                onClick = { tab = index },
                                icon = {
                                    Icon(
                                        if (index == 0) Icons.AutoMirrored.Filled.List else Icons.Filled.Settings,
                                        contentDescription = label,
                                    )
                                },
                                label = { Text(label) },
                            )
                        }
                    }
                }
            },
            snackbarHost = { SnackbarHost(snackbar) },
            containerColor = Ink,
        ) { pad ->
            Box(Modifier.padding(pad)) {
                Section(tab, kidsFolderOpen, libraryVm, settingsVm, tv = false,
                    onOpenPlayer = openPlayer,
                    onOpenKidsFolder = { kidsFolderOpen = true },
                    onCloseKidsFolder = { kidsFolderOpen = false })
            }
        }
    }
}

@Composable
private fun Section(
    tab: Int,
    kidsFolder: Boolean,
    libraryVm: LibraryViewModel,
    settingsVm: SettingsViewModel,
    tv: Boolean,
    onOpenPlayer: (String) -> Unit,
    onOpenKidsFolder: () -> Unit,
    onCloseKidsFolder: () -> Unit,
) {
    // The kids-folder flag and its callbacks only reach the settings pane. The library pane gets
    // just the player callback.
    if (tab == 0) LibraryPane(libraryVm, tv, onOpenPlayer)
    else SettingsPane(settingsVm, tv, kidsFolder, onOpenKidsFolder, onCloseKidsFolder)
}

@Composable
private fun TvRail(tab: Int, onSelect: (Int) -> Unit) {
    // Fixed 168dp width, so the content box to the right receives the remainder.
    Surface(Modifier.fillMaxHeight().width(168.dp), color = Panel) {
        Column(Modifier.padding(horizontal = 12.dp, vertical = 24.dp)) {
            Text("看电视", Modifier.padding(start = 12.dp, bottom = 18.dp), color = Amber)
            listOf(0 to "频道", 1 to "设置").forEach { (index, label) ->
                val focus = Modifier.padding(vertical = 4.dp).fillMaxWidth().focusFrame(true)
                // The selected entry is marked by a PanelHigh background and Amber text, while the
                // other uses Panel and the default text color.
                Surface(
                    focus.pressable { onSelect(index) },
                    color = if (tab == index) PanelHigh else Panel,
                    shape = RoundedCornerShape(12.dp),
                ) {
                    Text(
                        label,
                        Modifier.padding(horizontal = 18.dp, vertical = 14.dp),
                        color = if (tab == index) Amber else Color.Unspecified,
                    )
                }
            }
        }
    }
}
