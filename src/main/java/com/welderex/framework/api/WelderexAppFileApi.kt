/*
 * Collects file helpers. They build the recording path under filesDir/evaluate, check existence
 * and delete recursively, treating null or empty paths as nothing. They also make a content
 * fingerprint that samples the file instead of reading all of it.
 */
package com.welderex.framework.api

import android.content.Context
import com.welderex.framework.base.AppBaseApplication
import com.welderex.log.api.WelderexLogApi
import java.io.File
import java.io.RandomAccessFile
import java.security.MessageDigest

/** 应用文件操作 */
object WelderexAppFileApi {
    private val TAG by lazy { WelderexAppFileApi::class.java.simpleName }

    /** 语音评测录音文件路径(应用 files 目录下) */
    fun getEvaluateRecordPath(name: String?): String {
        // mkdirs runs on every call and its result is ignored; an existing folder is left as it
        // is.
        val dir = File(AppBaseApplication.getContext().filesDir, "evaluate").apply { mkdirs() }
        // A null name gives ise_record.wav, so all calls without a name share one path and
        // overwrite each other's recording.
        return File(dir, "${name ?: "ise_record"}.wav").absolutePath
    }

    fun isFileExist(path: String?): Boolean = !path.isNullOrEmpty() && File(path).exists()

    /** 删除文件或整个目录，路径为空或不存在时不做任何事 */
    fun deleteFileOrDir(path: String?) {
        if (!path.isNullOrEmpty()) {
            // The Boolean result of deleteRecursively is dropped. It keeps going past entries it
            // cannot remove, so part of a tree may remain.
            File(path).deleteRecursively()
        }
    }

    /**
     * Quick hash: MD5 over the file's length and sampleSize bytes taken at its start, middle and
     * end, in hex. Null when the file can't be read.
     */
    fun getFileQuickHash(context: Context, file: File, sampleSize: Int = 64): String? {
        return try {
            RandomAccessFile(file, "r").use { raf ->
                val length = raf.length()
                val digest = MessageDigest.getInstance("MD5")
                // The length is hashed first, so files whose sampled bytes match but whose lengths
                // differ still hash differently.
                digest.update(length.toString().toByteArray())
                val buffer = ByteArray(sampleSize)
                // Offsets are clamped at 0. For a 100-byte file with sampleSize 64 they are 0, 50
                // and 36, and the read at 50 gets only 50 bytes. For a 10-byte file they are 0, 5
                // and 0.
                for (pos in longArrayOf(0, length / 2, length - sampleSize).map { it.coerceAtLeast(0) }) {
                    raf.seek(pos)
                    // On an empty file read returns -1, so only the length is hashed.
                    val read = raf.read(buffer)
                    if (read > 0) {
                        digest.update(buffer, 0, read)
                    }
                }
                digest.digest().joinToString("") { "%02x".format(it) }
            }
        } catch (e: Exception) {
            // Any failure, such as a missing file or an unknown algorithm, is logged and turned
            // into null.
            WelderexLogApi.exception(TAG, e)
            null
        }
    }
}
