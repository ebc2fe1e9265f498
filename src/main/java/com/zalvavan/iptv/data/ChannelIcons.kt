/*
 * Stores one icon file per channel key in a channel_icons folder under filesDir. write saves the
 * bytes to a .part file and then renames it over the target. existing reports a file of 32 bytes
 * or less as absent.
 */
package com.zalvavan.iptv.data

import java.io.File
import java.net.URLEncoder

class ChannelIcons(private val filesDir: File) {
    fun file(channelKey: String): File = File(directory(), fileName(channelKey))

    fun existing(channelKey: String): File? =
        file(channelKey).takeIf { it.isFile && it.length() > 32 }

    fun write(channelKey: String, bytes: ByteArray) {
        val target = file(channelKey)
        target.parentFile?.mkdirs()
        val temp = File(target.parentFile, "${target.name}.part")
        temp.writeBytes(bytes)
        if (target.exists() && !target.delete()) return
        if (!temp.renameTo(target)) {
            target.writeBytes(bytes)
            temp.delete()
        }
    }

    private fun directory(): File = File(filesDir, "channel_icons")

    /**
     * URLEncoder turns a space into "+", and the replace turns that into "%20", so "CCTV 1"
     * becomes "CCTV%201.img". A literal "+" is encoded as "%2B" and does not collide with it.
     */
    private fun fileName(channelKey: String): String =
        "${URLEncoder.encode(channelKey, "UTF-8").replace("+", "%20")}.img"
}
