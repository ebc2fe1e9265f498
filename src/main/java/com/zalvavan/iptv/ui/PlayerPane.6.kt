package com.zalvavan.iptv.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zalvavan.iptv.ui.theme.amber
import com.zalvavan.iptv.ui.theme.panel
import com.zalvavan.iptv.ui.theme.panelHigh

// Side menu: a narrow panel with a title and the selectable entries; reports the chosen index.

@Composable
private fun SimpleMenu(firstFocus: FocusRequester, onSelect: (Int) -> Unit, modifier: Modifier) {
    Surface(modifier.fillMaxHeight().width(220.dp), color = panel) {
        Column(Modifier.padding(horizontal = 16.dp, vertical = 28.dp), verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
            Text("菜单", color = amber, fontSize = 22.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(bottom = 8.dp))
            // onSelect receives these fixed numbers: 0 for the first label, 1 for the second.
            listOf(0 to "频道", 1 to "设置").forEach { (i, label) ->
                val shape = RoundedCornerShape(12.dp)
                // This shadows the modifier parameter, so the caller's modifier applies only to
                // the outer panel. Only entry 0 binds firstFocus, so requesting it moves focus to
                // the first entry.
                val modifier = Modifier
                    .fillMaxWidth()
                    .then(if (i == 0) Modifier.focusRequester(firstFocus) else Modifier)
                    .focusFrame(true)
                // Keyed on onSelect and i, so the same click lambda is reused across
                // recompositions and rebuilt only when the callback or index changes.
                val click = remember(onSelect, i) { { onSelect(i) } }
                Surface(modifier.pressable(click), shape = shape, color = panelHigh) {
                    Text(label, modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp))
                }
            }
        }
    }
}
