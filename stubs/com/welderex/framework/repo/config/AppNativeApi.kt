/*
 * Stand-in for the app's native key library, which can't be had here. It holds no key and decodes
 * nothing: for each id it answers an opaque id of its own (a name-based UUID of the id).
 */
package com.welderex.framework.repo.config

import java.util.UUID

object AppNativeApi {
    fun j(id: String): String = UUID.nameUUIDFromBytes("welderex-stand-in:$id".toByteArray()).toString()
}
