/*
 * Lists three fixed purposes as an enum: Enable, Disable and Change.
 */
package com.zalvavan.iptv.ui

internal enum class PinPurpose { Enable, Disable, Change }
