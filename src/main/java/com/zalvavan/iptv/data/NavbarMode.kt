package com.zalvavan.iptv.data

/**
 * Stored values of the ui_mode setting: when the extra channel info shows. The settings screen's
 * chips store these ids.
 */
object NavbarMode {
    const val AUTO = "auto"
    const val FADED = "faded"
    const val ALWAYS = "always"
    const val OFF = "off"
}
