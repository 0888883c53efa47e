/*
 * Stand-in for the app's native stream block decoder, which can't be had here. It can't know the
 * app's scheme, so it hands each block's content on unchanged.
 */
package com.welderex.request.repo

object AppNcNativeApi {
    fun a(block: ByteArray, apkId: String, ts: String?): ByteArray? = block
}
