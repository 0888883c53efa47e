/*
 * Stand-in for the app's native dictionary engine (the JNI library behind BaseDaoLocalDict), which
 * can't be had here. A small engine of its own, written from LexiconDict's calls, over the plain
 * format below. `mode` picks a variant of the app's native format; this one has a single format.
 *
 * Source file: UTF-8 text, one record a line, fields separated by tabs (# lines and blanks skipped):
 *   D  description                              the dictionary's description
 *   H  structure                                its highlight structure
 *   E  uwid  key  text  [name=value ...]        an entry (uwid > 0; a key may repeat)
 *   G  segid  text                              a segment of text
 *   C  chapterId  text                          a chapter's text
 *   I  chapterId  kind  start  end  value       a chapter item over text[start, end); kind is duan,
 *                                               ju, shiwen, highlight, seg or audio
 * Dict file: the first int of java.util.Random(seed) (4 bytes, big-endian), then the source bytes
 * XORed with the next bytes of that Random, so only the same seed reads it back.
 * Text answers: several values are tab-separated; chapter items are "start\tend\tvalue" lines.
 */
package com.welderex.ciku

import java.io.File
import java.nio.ByteBuffer
import java.util.Random
import java.util.concurrent.ConcurrentHashMap

open class BaseDaoLocalDict {

    private class Entry(val uwid: Int, val key: String, val text: String, val fields: Map<String, String>)

    private class Item(val start: Int, val end: Int, val value: String)

    private class Dict(source: String) {
        val records = source.lines().filter { it.isNotBlank() && !it.startsWith("#") }.map { it.split("\t") }
        val description = records.firstOrNull { it[0] == "D" }?.get(1)
        val highlight = records.firstOrNull { it[0] == "H" }?.get(1)
        val entries = records.filter { it[0] == "E" }.map { r ->
            Entry(r[1].toInt(), r[2], r[3], r.drop(4).associate { it.substringBefore('=') to it.substringAfter('=') })
        }
        val segments = records.filter { it[0] == "G" }.associate { it[1].toInt() to it[2] }
        val chapters = records.filter { it[0] == "C" }.associate { it[1].toInt() to it[2] }
        val items = records.filter { it[0] == "I" }
            .groupBy({ "${it[1]}/${it[2]}" }, { Item(it[3].toInt(), it[4].toInt(), it[5]) })
        val keys = entries.mapTo(HashSet()) { it.key }
    }

    fun convertADict(mode: Int, source: String, dict: String, seed: Int): Int {
        return try {
            val bytes = File(source).readBytes()
            val count = Dict(String(bytes)).entries.size
            val random = Random(seed.toLong())
            val buffer = ByteBuffer.allocate(4 + bytes.size).putInt(random.nextInt()).put(xor(bytes, random))
            File(dict).apply { parentFile?.mkdirs() }.writeBytes(buffer.array())
            count
        } catch (e: Exception) {
            -1
        }
    }

    fun loadADict(mode: Int, dictId: Int, path: String, seed: Int): Int {
        val file = File(path)
        val bytes = if (file.isFile) file.readBytes() else return -1
        val random = Random(seed.toLong())
        if (bytes.size < 4 || ByteBuffer.wrap(bytes).int != random.nextInt()) {
            return -1
        }
        return try {
            val dict = Dict(String(xor(bytes.copyOfRange(4, bytes.size), random)))
            dicts[dictId] = dict
            dict.entries.size
        } catch (e: Exception) {
            -1
        }
    }

    fun releaseADict(dictId: Int) {
        dicts.remove(dictId)
    }

    fun searchByKey(dictId: Int, key: String): ByteArray? = entry(dictId) { it.key == key }?.text?.toByteArray()

    fun searchByKeyForUwid(dictId: Int, key: String): Int = entry(dictId) { it.key == key }?.uwid ?: -1

    fun searchByUwid(dictId: Int, uwid: Int): ByteArray? = entry(dictId) { it.uwid == uwid }?.text?.toByteArray()

    fun searchByUwidForKey(dictId: Int, uwid: Int): ByteArray? = entry(dictId) { it.uwid == uwid }?.key?.toByteArray()

    /** The uwids of every entry under key, packed as big-endian 4-byte words. */
    fun searchByKeyForIndex(dictId: Int, key: String): ByteArray? {
        val uwids = dicts[dictId]?.entries?.filter { it.key == key }?.map { it.uwid } ?: return null
        return ByteBuffer.allocate(uwids.size * 4).apply { uwids.forEach { putInt(it) } }.array()
    }

    /** The distinct keys that begin with the first prefixLength characters of key. */
    fun searchByKeyForPrefix(dictId: Int, key: String, prefixLength: Int): ByteArray? =
        dicts[dictId]?.keys?.filter { it.startsWith(key.take(prefixLength)) }?.sorted()?.joinOrNull()?.toByteArray()

    /** The uwids of the entries whose key contains key. */
    fun searchForSameKeys(dictId: Int, key: String): String? =
        dicts[dictId]?.entries?.filter { it.key.contains(key) }?.map { it.uwid }?.joinOrNull()

    /** The known keys in segment segId's text, as querySplit cuts it. */
    fun searchForKeys(dictId: Int, segId: Int): ByteArray? {
        val dict = dicts[dictId] ?: return null
        val text = dict.segments[segId] ?: return null
        return split(dict, text).filter { it in dict.keys }.joinOrNull()?.toByteArray()
    }

    fun searchBySegid(segid: Int, dictId: Int): ByteArray? = dicts[dictId]?.segments?.get(segid)?.toByteArray()

    /** Cuts query into the longest keys from the left; unknown characters stand alone. */
    fun querySplit(dictId: Int, query: String): String? = dicts[dictId]?.let { split(it, query).joinOrNull() }

    /**
     * The click falls on the first character of right (the last of left when right is empty); the
     * answer is the uwids of the entries whose key covers it in left + right, longest first.
     */
    fun clickCnMatch(dictId: Int, left: String, right: String): ByteArray? {
        val dict = dicts[dictId] ?: return null
        val text = left + right
        val click = if (right.isEmpty()) left.length - 1 else left.length
        return dict.entries.filter { e -> (click - e.key.length + 1..click).any { it >= 0 && text.startsWith(e.key, it) } }
            .sortedByDescending { it.key.length }.map { it.uwid }.joinOrNull()?.toByteArray()
    }

    fun searchByUwidBatch(dictId: Int, uwids: IntArray): Array<ByteArray?> = Array(uwids.size) { searchByUwid(dictId, uwids[it]) }

    fun searchByKeyBatch(dictId: Int, keys: Array<String>): Array<ByteArray?> = Array(keys.size) { searchByKey(dictId, keys[it]) }

    fun searchByUwidForKeyBatch(dictId: Int, uwids: IntArray): Array<ByteArray?> =
        Array(uwids.size) { searchByUwidForKey(dictId, uwids[it]) }

    fun searchByKeyField(dictId: Int, key: String, field: String): String? = entry(dictId) { it.key == key }?.fields?.get(field)

    fun searchByUwidField(dictId: Int, uwid: Int, field: String): String? = entry(dictId) { it.uwid == uwid }?.fields?.get(field)

    fun getDescription(dictId: Int): ByteArray? = dicts[dictId]?.description?.toByteArray()

    fun getHighlightStructure(dictId: Int): ByteArray? = dicts[dictId]?.highlight?.toByteArray()

    fun getChapter(chapterId: Int, dictId: Int): ByteArray? = dicts[dictId]?.chapters?.get(chapterId)?.toByteArray()

    fun getChapterSlice(chapterId: Int, startPos: Int, endPos: Int, dictId: Int): ByteArray? {
        val text = dicts[dictId]?.chapters?.get(chapterId) ?: return null
        val start = startPos.coerceIn(0, text.length)
        return text.substring(start, endPos.coerceIn(start, text.length)).toByteArray()
    }

    fun getChapterDuan(chapterId: Int, startPos: Int, endPos: Int, dictId: Int) = items(dictId, chapterId, "duan", startPos, endPos)

    fun getChapterJu(chapterId: Int, startPos: Int, endPos: Int, dictId: Int) = items(dictId, chapterId, "ju", startPos, endPos)

    fun getChapterShiwen(chapterId: Int, startPos: Int, endPos: Int, dictId: Int) = items(dictId, chapterId, "shiwen", startPos, endPos)

    fun getChapterHighlightItems(chapterId: Int, startPos: Int, endPos: Int, dictId: Int) =
        items(dictId, chapterId, "highlight", startPos, endPos)

    fun getChapterSegitems(chapterId: Int, startPos: Int, endPos: Int, dictId: Int) = items(dictId, chapterId, "seg", startPos, endPos)

    fun getChapterAudioHighlightitems(chapterId: Int, startPos: Int, endPos: Int, dictId: Int) =
        items(dictId, chapterId, "audio", startPos, endPos)

    private fun entry(dictId: Int, match: (Entry) -> Boolean): Entry? = dicts[dictId]?.entries?.firstOrNull(match)

    /** The chapter's items of a kind that overlap [startPos, endPos). */
    private fun items(dictId: Int, chapterId: Int, kind: String, startPos: Int, endPos: Int): String? =
        dicts[dictId]?.items?.get("$chapterId/$kind")?.filter { it.start < endPos && it.end > startPos }
            ?.map { "${it.start}\t${it.end}\t${it.value}" }?.joinOrNull("\n")

    private fun split(dict: Dict, text: String): List<String> {
        val maxLength = dict.keys.maxOfOrNull { it.length } ?: 1
        val words = mutableListOf<String>()
        var i = 0
        while (i < text.length) {
            val length = (minOf(maxLength, text.length - i) downTo 1).firstOrNull { text.substring(i, i + it) in dict.keys } ?: 1
            words.add(text.substring(i, i + length))
            i += length
        }
        return words
    }

    private fun xor(bytes: ByteArray, random: Random): ByteArray {
        val stream = ByteArray(bytes.size).also { random.nextBytes(it) }
        return ByteArray(bytes.size) { (bytes[it].toInt() xor stream[it].toInt()).toByte() }
    }

    private fun List<Any>.joinOrNull(separator: String = "\t"): String? = if (isEmpty()) null else joinToString(separator)

    companion object {
        // Loaded dictionaries by dictId, shared like the native library's.
        private val dicts = ConcurrentHashMap<Int, Dict>()
    }
}
