/*
 * Turns TV remote key presses into list actions: tvListKeys sees key-down events before child
 * views do. It sends digit keys to an optional callback, and it sets the shared
 * CollapsingHeaderState on D-pad up and down.
 */
package com.zalvavan.iptv.ui

import android.view.KeyEvent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.onPreviewKeyEvent

@Composable
fun rememberCollapsingHeaderState() = remember { CollapsingHeaderState() }

fun Modifier.tvListKeys(
    header: CollapsingHeaderState,
    onDigit: ((Int) -> Unit)? = null,
): Modifier = onPreviewKeyEvent { event ->
    val native = event.nativeKeyEvent
    // Only key-down events act, and returning false lets other events go on.
    if (native.action != KeyEvent.ACTION_DOWN) return@onPreviewKeyEvent false
    val digit = digitFromKey(native.keyCode)
    if (digit != null && onDigit != null) {
        onDigit(digit); true
    } else {
        when (native.keyCode) {
            KeyEvent.KEYCODE_DPAD_UP -> header.expanded = true
            KeyEvent.KEYCODE_DPAD_DOWN -> header.expanded = false
        }
        // D-pad keys return false, so focus still moves after the header changes.
        false
    }
}

/**
 * Relies on contiguous key codes, e.g. KEYCODE_NUMPAD_7 − KEYCODE_NUMPAD_0 gives 7.
 */
fun digitFromKey(keyCode: Int): Int? = when (keyCode) {
    in KeyEvent.KEYCODE_0..KeyEvent.KEYCODE_9 ->
        keyCode - KeyEvent.KEYCODE_0
    in KeyEvent.KEYCODE_NUMPAD_0..KeyEvent.KEYCODE_NUMPAD_9 ->
        keyCode - KeyEvent.KEYCODE_NUMPAD_0
    else -> null
}
