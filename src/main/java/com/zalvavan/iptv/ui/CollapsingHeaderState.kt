package com.zalvavan.iptv.ui

import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource

/**
 * Scroll-driven collapsing header. Scrolling the list down collapses the
 * header ([expanded] becomes false); scrolling up expands it again.
 */
class CollapsingHeaderState {
    var expanded by mutableStateOf(true)

    val connection = object : NestedScrollConnection {
        // Movement within one pixel either way leaves the state unchanged, so tiny jitter does not
        // flip the header.
        override fun onPreScroll(available: Offset, source: NestedScrollSource): Offset {
            // available.y < 0 means user is scrolling down (content moves up).
            if (available.y < -1f) expanded = false
            // available.y > 0 means user is scrolling up.
            else if (available.y > 1f) expanded = true
            // Nothing is consumed, so the list still scrolls by the full amount.
            return Offset.Zero
        }
    }
}
