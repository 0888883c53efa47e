package welderex.hub

import java.security.MessageDigest

/** Stable keys made from text: the MD5 of its UTF-8 bytes in hex. */
object TextKeys {
    fun keyOf(text: String): String =
        MessageDigest.getInstance("MD5").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }
}
