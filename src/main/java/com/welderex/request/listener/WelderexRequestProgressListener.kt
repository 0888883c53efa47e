/*
 * Reports bytes written against the content length, and when the request is done.
 */
package com.welderex.request.listener

/** 请求进度监听 */
interface WelderexRequestProgressListener {
    fun onRequestProgress(bytesWritten: Long, contentLength: Long, done: Boolean)
}
