/*
 * Holds the low-speed and simple-mode flags plus a per-key Int map.
 */
package com.zalvavan.iptv.ui

private data class ModeBits(val lowSpeed: Boolean, val simpleMode: Boolean, val cache: Map<String, Int>)
