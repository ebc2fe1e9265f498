package com.zalvavan.iptv.data

/** 探测结论。 */
enum class ProbeResult { ALIVE, DEAD, UNKNOWN }
