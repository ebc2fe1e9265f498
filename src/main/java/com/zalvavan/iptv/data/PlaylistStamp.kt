/*
 * Validators and content digest from a previous fetch of one playlist URL.
 */
package com.zalvavan.iptv.data

data class PlaylistStamp(val etag: String?, val modified: String?, val digest: String)
