/*
 * Decides whether the app runs on a TV-style device from the UI mode, the leanback feature and the
 * touchscreen feature.
 */
package com.zalvavan.iptv

import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration

/**
 * 是否在电视/盒子上运行？
 * 用 UI_MODE_TYPE_TELEVISION 或无触摸屏/有 leanback 特性判断。
 */
fun Context.isTelevisionDevice(): Boolean {
    // Masking keeps only the type bits, so night-mode bits in uiMode do not affect the comparison.
    val uiModeType = resources.configuration.uiMode and Configuration.UI_MODE_TYPE_MASK
    val pm = packageManager
    return uiModeType == Configuration.UI_MODE_TYPE_TELEVISION ||
            pm.hasSystemFeature(PackageManager.FEATURE_LEANBACK) ||
            !pm.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN)
}
