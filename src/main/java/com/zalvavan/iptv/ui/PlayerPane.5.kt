package com.zalvavan.iptv.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zalvavan.iptv.ui.theme.amber
import com.zalvavan.iptv.ui.theme.mist
import com.zalvavan.iptv.ui.theme.mute

// Channel banner: shows the typed digits while entering a channel,
// otherwise the channel's number, name and detail.

@Composable
private fun ChannelBanner(
    number: Int?,
    digits: String,
    name: String,
    detail: String,
    modifier: Modifier,
) = Surface(
    modifier = modifier.padding(28.dp),
    shape = RoundedCornerShape(16.dp),
    color = Color(0xCC10141A),
) {
    Column(
        modifier = Modifier.padding(horizontal = 22.dp, vertical = 16.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // Any typed digits take precedence, so the number, name and detail stay hidden until entry
        // is cleared.
        if (digits.isNotEmpty()) {
            Text(
                "节目 $digits",
                color = amber,
                fontSize = 36.sp,
                fontWeight = FontWeight.Bold,
            )
        } else {
            // A null number drops only this line; the name below still shows.
            if (number != null) {
                Text(
                    number.toString(),
                    color = amber,
                    fontSize = 36.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
            // The name is drawn even when empty.
            Text(
                name,
                color = mist,
                fontSize = 24.sp,
                fontWeight = FontWeight.SemiBold,
            )
            // Uses isNotBlank rather than isNotEmpty, so a whitespace-only detail leaves no empty
            // third line.
            if (detail.isNotBlank()) {
                Text(detail, color = mute, fontSize = 14.sp)
            }
        }
    }
}
