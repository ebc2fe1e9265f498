/*
 * Name-based UUID, so the same owner and URL always give the same id.
 */
package com.zalvavan.iptv.domain

import java.util.UUID

object SourceIds {
    fun of(ownerId: String, streamUrl: String): String = UUID.nameUUIDFromBytes(
        "$ownerId|$streamUrl".toByteArray(Charsets.UTF_8)
    ).toString()
}
