package com.zalvavan.iptv.ui

import kotlinx.coroutines.flow.MutableStateFlow

object TvSimpleMenu {
    /** Current menu sub-page; null when no section has been opened. */
    val tab = MutableStateFlow<Int?>(null)
    /** Set when a section is opened so that auto-resume is suppressed. */
    var suppressResume: Boolean = false
    fun open(section: Int) {
        // Set before the tab emits, so a collector reacting to it reads the flag as true.
        suppressResume = true
        tab.value = section
    }
}
