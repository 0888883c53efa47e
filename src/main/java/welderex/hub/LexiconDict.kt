/*
 * Wraps one native dictionary, chosen by dictId and handled through BaseDaoLocalDict, behind the
 * LexiconApi lookups: keys, uwids, chapter slices, highlight data and per-field values. Before any
 * lookup works, ensureLoaded must run: if the compiled file at dictPath is missing it first builds
 * it from sourcePath with convertSource, then loadDict opens it and sets the shared loaded flag.
 * Every query checks that flag first; when it is false, most queries log and return null, and the
 * field getters return null or an empty map. Results come back as raw byte arrays and are turned
 * into Strings or uwid lists here. close releases the native dictionary and clears the flag.
 */
package welderex.hub

import com.welderex.ciku.BaseDaoLocalDict
import com.welderex.framework.api.WelderexAppEnvApi
import com.welderex.framework.api.WelderexAppFileApi
import com.welderex.framework.base.AppBaseApplication
import com.welderex.log.api.WelderexLogApi
import java.io.File

class LexiconDict(
    private var sourcePath: String?,
    private var dictPath: String?,
    seed: Int,
    private var dictId: Int
) : BaseDaoLocalDict(), LexiconApi {

    companion object {
        /**
         * Computed lazily from the class's simple name and used as the prefix of every log line.
         */
        private val TAG by lazy { LexiconDict::class.java.simpleName }
    }

    /**
     * True only between a successful loadDict and close; ensureLoaded, loadDict and close are the
     * only places that change it.
     */
    private var loaded = false
    /**
     * Shadows the constructor parameter: the stored value is the given seed plus a fixed offset,
     * and only this shifted value reaches loadADict and convertADict.
     */
    private var seed: Int = seed + 948873246

    /**
     * Reads the i-th 4-byte big-endian int, so bytes 00 00 01 02 give 258. It returns -1 when the
     * array is null, when i is past the last whole group, or when the read throws, for example
     * with a negative i.
     */
    private fun readBigEndianInt(bs: ByteArray?, i: Int): Int {
        try {
            if (bs == null || i >= bs.size / 4) {
                return -1
            }
            val offset = i * 4
            // Each byte is widened to Int with its sign, so the masks keep only the bits of its
            // own position before the parts are summed.
            return ((bs[offset].toInt() shl 24) and -0x1000000) + ((bs[offset + 1].toInt() shl 16) and 0xff0000) + ((bs[offset + 2].toInt() shl 8) and 0xff00) + (bs[offset + 3].toInt() and 0xff)
        } catch (ex: Exception) {
            WelderexLogApi.exception(TAG, ex)
        }
        return -1
    }

    override fun chapterSliceBytes(chapterId: Int, startPos: Int, endPos: Int): ByteArray? {
        return if (loaded) {
            getChapterSlice(chapterId, startPos, endPos, dictId)
        } else {
            WelderexLogApi.eLog("$TAG->getChapterSlice() failed lexiconLoadStatus=$loaded dictId=$dictId chapter_id=$chapterId startPos=$startPos endPos=$endPos!")
            null
        }
    }

    override fun chapterBytes(chapterId: Int): ByteArray? {
        return if (loaded) {
            getChapter(chapterId, dictId)
        } else {
            WelderexLogApi.eLog("$TAG->getChapter() failed lexiconLoadStatus=$loaded dictId=$dictId chapter_id=$chapterId!")
            null
        }
    }

    /**
     * Returns the tab-separated candidates for a click between left and right text. It falls back
     * to adding same-key entries when no candidate's key is a single character.
     */
    override fun clickCnUwids(left: String?, right: String?): List<String>? {
        if (!loaded) {
            WelderexLogApi.eLog("$TAG->searchByCnClickForUwidList() failed lexiconLoadStatus=$loaded dictId=$dictId left=$left right=$right!")
            return null
        }
        var text = clickCnText(left, right)
        var items = text?.split("\t")
        // uwidKeyText is called once per item until one has a key of length 1, so a long list can
        // cost one native lookup per item.
        if (!items.isNullOrEmpty() && items.any { uwidKeyText(it)?.length == 1 }) {
            return items
        }
        // No single-character word matched: prepend the entries sharing the character next to the click
        var ch = right?.lastOrNull()
        if (ch == null) {
            ch = left?.firstOrNull()
        }
        if (ch != null) {
            val sameKeys = findSameKeys(ch.toString())?.split("\t")
            // When findSameKeys finds nothing, the result is just items, or an empty list if items
            // was also null.
            return (sameKeys ?: emptyList()) + (items ?: emptyList())
        }
        // Reached only when both left and right are null or empty; items may be null here.
        return items
    }

    override fun chapterHighlightText(chapterId: Int, startPos: Int, endPos: Int): String? {
        return if (loaded) {
            getChapterHighlightItems(chapterId, startPos, endPos, dictId)
        } else {
            WelderexLogApi.eLog("$TAG->getChapterHighlightItems() failed lexiconLoadStatus=$loaded dictId=$dictId chapter_id=$chapterId startPos=$startPos endPos=$endPos!")
            null
        }
    }

    override fun chapterDuanText(chapterId: Int, startPos: Int, endPos: Int): String? {

        return if (loaded) {
            getChapterDuan(chapterId, startPos, endPos, dictId)
        } else {
            WelderexLogApi.eLog("$TAG->getChapterDuan() failed lexiconLoadStatus=$loaded dictId=$dictId chapter_id=$chapterId startPos=$startPos endPos=$endPos!")
            null
        }
    }

    override fun chapterShiwenText(chapterId: Int, startPos: Int, endPos: Int): String? {
        return if (loaded) {
            getChapterShiwen(chapterId, startPos, endPos, dictId)
        } else {
            WelderexLogApi.eLog("$TAG->getChapterShiwen() failed lexiconLoadStatus=$loaded dictId=$dictId chapter_id=$chapterId startPos=$startPos endPos=$endPos!")
            null
        }
    }

    /**
     * The bytes returned for segId are decoded as UTF-8 text. A null or empty result is logged at
     * debug level and gives null.
     */
    override fun keysForText(segId: Int): String? {
        if (!loaded) {
            WelderexLogApi.eLog("$TAG->searchForKeys() failed lexiconLoadStatus=$loaded dictId=$dictId!")
            return null
        }
        val bs = searchForKeys(dictId, segId)
        if (bs == null || bs.isEmpty()) {
            WelderexLogApi.dLog("$TAG->searchForKeys() failed dictId=$dictId lexicon path=$dictPath!")
            return null
        }
        // String(ByteArray) in Kotlin decodes as UTF-8, and this holds for every String(bs) in
        // this class.
        return String(bs)
    }

    override fun splitQueryText(query: String?): String? {
        if (!loaded) {
            WelderexLogApi.dLog("$TAG->searchSplitQuery() failed lexiconLoadStatus=$loaded dictId=$dictId query=$query!")
            return null
        }
        return if (query.isNullOrEmpty()) {
            null
        } else querySplit(dictId, query)
    }

    override fun segidBytes(segid: Int): ByteArray? {
        return if (loaded) {
            searchBySegid(segid, dictId)
        } else {
            WelderexLogApi.eLog("$TAG->searchBySegid() failed lexiconLoadStatus=$loaded dictId=$dictId segid=$segid!")
            null
        }
    }

    /**
     * The native batch call returns one value per input, in input order. A length mismatch returns
     * null rather than pairing uwids with the wrong values.
     */
    override fun lookupUwidBatch(uwids: List<String>?): Map<String, String?>? {
        if (!loaded) {
            WelderexLogApi.eLog("$TAG->searchByUwidBatch() failed lexiconLoadStatus=$loaded dictId=$dictId key=${uwids?.joinToString()}!")
            return null
        }

        return if (uwids.isNullOrEmpty()) {
            null
        } else {
            // Every uwid must be a decimal integer string, since toInt throws on anything else.
            val values = searchByUwidBatch(dictId, uwids.map { it.toInt() }.toIntArray())
            if (uwids.size != values.size) {
                WelderexLogApi.eLog("$TAG->searchByUwidBatch() failed dictId=$dictId uwid size=${uwids.size} value size=${values.size}!")
                null
            } else uwids.indices.associate { uwids[it] to values[it]?.let { String(it) } }
        }
    }

    /**
     * Follows the same rules as lookupUwidBatch, but the keys go to the native side unchanged as a
     * String array.
     */
    override fun keyBatchMap(keys: List<String>?): Map<String, String?>? {
        if (!loaded) {
            WelderexLogApi.eLog("$TAG->searchByKeyBatch() failed lexiconLoadStatus=$loaded dictId=$dictId key=${keys?.joinToString()}!")
            return null
        }

        return if (keys.isNullOrEmpty()) {
            null
        } else {
            val values = searchByKeyBatch(dictId, keys.toTypedArray())
            if (keys.size != values.size) {
                WelderexLogApi.eLog("$TAG->searchByKeyBatch() failed dictId=$dictId key size=${keys.size} value size=${values.size}!")
                null
            } else keys.indices.associate { keys[it] to values[it]?.let { String(it) } }
        }
    }

    /**
     * Same shape as lookupUwidBatch, but each uwid is mapped to its key text instead of its entry.
     */
    override fun uwidKeyBatchMap(uwids: List<String>?): Map<String, String?>? {
        if (!loaded) {
            WelderexLogApi.eLog("$TAG->searchByUwidForKeyBatch() failed lexiconLoadStatus=$loaded dictId=$dictId key=${uwids?.joinToString()}!")
            return null
        }

        return if (uwids.isNullOrEmpty()) {
            null
        } else {
            val values = searchByUwidForKeyBatch(dictId, uwids.map { it.toInt() }.toIntArray())
            if (uwids.size != values.size) {
                WelderexLogApi.eLog("$TAG->searchByUwidForKeyBatch() failed dictId=$dictId uwid size=${uwids.size} value size=${values.size}!")
                null
            } else uwids.indices.associate { uwids[it] to values[it]?.let { String(it) } }
        }
    }

    /**
     * prefixLength goes to the native search as given and is not checked here.
     */
    override fun prefixKeyText(key: String?, prefixLength: Int): String? {
        if (!loaded) {
            WelderexLogApi.eLog("$TAG->searchByKeyForPrefix() failed lexiconLoadStatus=$loaded dictId=$dictId key=$key!")
            return null
        }

        if (key.isNullOrEmpty()) {
            return null
        }

        val bs = searchByKeyForPrefix(dictId, key, prefixLength)
        if (bs == null || bs.isEmpty()) {
            WelderexLogApi.dLog("$TAG->searchByKeyForPrefix() failed dictId=$dictId lexicon path=$dictPath key=$key!")
            return null
        }
        return String(bs)
    }

    override fun findSameKeys(key: String?): String? {
        if (!loaded) {
            WelderexLogApi.eLog("$TAG->searchForSameKeys() failed lexiconLoadStatus=$loaded dictId=$dictId key=$key!")
            return null
        }

        return if (key.isNullOrEmpty()) {
            null
        } else searchForSameKeys(dictId, key)
    }

    override fun uwidKeyText(uwid: String?): String? {
        if (!loaded) {
            WelderexLogApi.eLog("$TAG->searchByUwidForKey() failed lexiconLoadStatus=$loaded dictId=$dictId uwid=$uwid!")
            return null
        }

        if (uwid.isNullOrEmpty()) {
            return null
        }

        val bs = searchByUwidForKey(dictId, uwid.toInt())
        if (bs == null || bs.isEmpty()) {
            WelderexLogApi.dLog("$TAG->searchByUwidForKey() failed dictId=$dictId lexicon path=$dictPath uwid=$uwid!")
            return null
        }

        return String(bs)
    }

    override fun chapterSegitemsText(chapterId: Int, startPos: Int, endPos: Int): String? {
        return if (loaded) {
            getChapterSegitems(chapterId, startPos, endPos, dictId)
        } else {
            WelderexLogApi.eLog("$TAG->getChapterSegitems() failed lexiconLoadStatus=$loaded dictId=$dictId chapter_id=$chapterId startPos=$startPos endPos=$endPos!")
            null
        }
    }

    /**
     * This no-arg override calls the base class's getDescription overload that takes dictId.
     */
    override fun getDescription(): ByteArray? {
        return if (loaded) {
            getDescription(dictId)
        } else {
            WelderexLogApi.eLog("$TAG->getDescription() failed lexiconLoadStatus=$loaded dictId=$dictId!")
            null
        }
    }

    /**
     * The native search returns packed 4-byte uwids, which bytesToUwids decodes. A null or empty
     * buffer gives null, not an empty list.
     */
    override fun searchByKeyForIndexList(key: String?): List<String>? {
        if (!loaded) {
            WelderexLogApi.eLog("$TAG->searchByKeyForIndex() failed lexiconLoadStatus=$loaded dictId=$dictId key=$key!")
            return null
        }

        return if (key.isNullOrEmpty()) {
            null
        } else {
            val bs = searchByKeyForIndex(dictId, key)
            if (bs == null || bs.isEmpty()) {
                null
            } else bytesToUwids(bs)
        }
    }

    override fun lookupKeyText(key: String?): String? {
        if (!loaded) {
            WelderexLogApi.eLog("$TAG->searchByKey() failed lexiconLoadStatus=$loaded dictId=$dictId key=$key!")
            return null
        }

        if (key.isNullOrEmpty()) {
            return null
        }

        val bs = searchByKey(dictId, key)
        if (bs == null || bs.isEmpty()) {
            WelderexLogApi.dLog("$TAG->searchByKey() failed lexicon path=$dictPath dictId=$dictId key=$key!")
            return null
        }

        return String(bs)
    }

    /**
     * Unlike lookupKeyText, an empty array comes back as is; only a null buffer is logged.
     */
    override fun lookupKeyBytes(key: String?): ByteArray? {
        if (!loaded) {
            WelderexLogApi.eLog("$TAG->searchByKeyForBuffer() failed lexiconLoadStatus=$loaded dictId=$dictId key=$key!")
            return null
        }

        if (key.isNullOrEmpty()) {
            return null
        }

        val bs = searchByKey(dictId, key)
        if (bs == null) {
            WelderexLogApi.dLog("$TAG->searchByKeyForBuffer() failed dictId=$dictId lexicon path=$dictPath key=$key!")
        }
        return bs
    }

    override fun lookupKeyUwid(key: String?): String? {
        if (!loaded) {
            WelderexLogApi.eLog("$TAG->searchByKeyForUwid() failed lexiconLoadStatus=$loaded dictId=$dictId key=$key!")
            return null
        }

        if (key.isNullOrEmpty()) {
            return null
        }

        val uwid = searchByKeyForUwid(dictId, key)
        // Any non-positive id from the native side is treated as no match.
        if (uwid <= 0) {
            WelderexLogApi.dLog("$TAG->searchByKeyForUwid() failed dictId=$dictId lexicon path=$dictPath key=$key!")
            return null
        }

        return uwid.toString()
    }

    override fun uwidToText(uwid: String?): String? {
        if (!loaded) {
            WelderexLogApi.eLog("$TAG->searchByUwid() failed lexiconLoadStatus=$loaded uwid=$uwid!")
            return null
        }

        if (uwid.isNullOrEmpty()) {
            return null
        }

        val bs = searchByUwid(dictId, uwid.toInt())
        if (bs == null || bs.isEmpty()) {
            WelderexLogApi.dLog("$TAG->searchByUwid() failed dictId=$dictId lexicon path=$dictPath uwid=$uwid!")
            return null
        }

        return String(bs)
    }

    override fun clickCnText(left: String?, right: String?): String? {
        if (!loaded) {
            WelderexLogApi.eLog("$TAG->searchByCnClick() failed lexiconLoadStatus=$loaded dictId=$dictId left=$left right=$right!")
            return null
        }

        // Null sides are sent as empty strings, so a click at the start or end of the text still
        // gets looked up.
        val bs: ByteArray? = clickCnMatch(dictId, left ?: "", right ?: "")
        return if (bs != null && bs.isNotEmpty()) {
            String(bs)
        } else null
    }

    override fun chapterAudioHighlightText(chapterId: Int, startPos: Int, endPos: Int): String? {
        return if (loaded) {
            getChapterAudioHighlightitems(chapterId, startPos, endPos, dictId)
        } else {
            WelderexLogApi.eLog("$TAG->getChapterAudioHighlightitems() failed lexiconLoadStatus=$loaded dictId=$dictId chapter_id=$chapterId startPos=$startPos endPos=$endPos!")
            null
        }
    }

    override fun highlightStructureBytes(): ByteArray? {
        return if (loaded) {
            getHighlightStructure(dictId)
        } else {
            WelderexLogApi.eLog("$TAG->getHighlightStructure() failed lexiconLoadStatus=$loaded dictId=$dictId!")
            null
        }
    }

    /**
     * Decodes a buffer of packed big-endian ints into decimal strings. A 10-byte buffer yields two
     * values, and its last 2 bytes are ignored. Zero and negative values are dropped, so the list
     * can be shorter than size/4.
     */
    override fun bytesToUwids(bs: ByteArray?): List<String> {
        val uwids = mutableListOf<String>()
        bs?.let {
            for (i in 0..<it.size / 4) {
                val v = readBigEndianInt(bs, i)
                if (v > 0) {
                    uwids.add(v.toString())
                }
            }
        }
        return uwids
    }

    /**
     * The native release runs only when loaded is true, so repeated calls are harmless. Clearing
     * the flag makes every later query fail until loadDict runs again.
     */
    override fun close() {
        WelderexLogApi.nLog("$TAG->releaseADict() lexicon path=$dictPath lexiconLoadStatus=$loaded")
        if (loaded) releaseADict(dictId)
        loaded = false
    }

    /**
     * When the compiled file is absent, conversion must succeed before loading is tried. When it
     * is present, it is loaded directly and never rebuilt.
     */
    override fun ensureLoaded(): Boolean {
        if (!WelderexAppFileApi.isFileExist(dictPath)) {
            loaded = convertSource()
            if (loaded) {
                loaded = loadDict()
            }
        } else {
            loaded = loadDict()
        }
        if (!loaded) {
            // Any failure, whether in conversion or loading, removes the compiled file, so the
            // next call tries to build it again from the source.
            WelderexAppFileApi.deleteFileOrDir(dictPath)
        }
        return loaded
    }

    /**
     * Sets loaded itself, so callers other than ensureLoaded also update the shared flag.
     */
    override fun loadDict(): Boolean {
        val begin = System.currentTimeMillis()
        var flag = false
        if (WelderexAppFileApi.isFileExist(dictPath)) {
            // Mode 1 is chosen when isShangdi() is true, or otherwise when appLexiconType equals
            // 1. A null appLexiconType counts as mode 0.
            val condition = if (WelderexAppEnvApi.isShangdi()) true else {
                WelderexAppEnvApi.appLexiconType?.let {
                    it == 1
                } ?: false
            }
            // The native loader signals failure with -1; any other return value counts as success.
            flag = loadADict(
                if (condition) 1 else 0,
                dictId,
                dictPath!!,
                seed
            ) != -1
            WelderexLogApi.nLog("$TAG->initDict() $dictPath status=$flag consume=${System.currentTimeMillis() - begin}")
        } else {
            WelderexLogApi.eLog("$TAG->initDict() failed $dictPath not Exist!")
        }

        loaded = flag
        return flag
    }

    override fun chapterJuText(chapterId: Int, startPos: Int, endPos: Int): String? {
        return if (loaded) {
            getChapterJu(chapterId, startPos, endPos, dictId)
        } else {
            WelderexLogApi.eLog("$TAG->getChapterJu() failed lexiconLoadStatus=$loaded dictId=$dictId chapter_id=$chapterId startPos=$startPos endPos=$endPos!")
            null
        }
    }

    /**
     * Builds the compiled file at dictPath from the file at sourcePath. On success the source's
     * quick hash is stored in PreferenceStore, under a key derived from the source file name.
     */
    override fun convertSource(): Boolean {
        val begin = System.currentTimeMillis()
        var flag = false
        if (WelderexAppFileApi.isFileExist(sourcePath)) {
            val srcFile = File(sourcePath!!)
            // The hash is taken before conversion, because the source file is deleted right after,
            // whether conversion succeeds or fails.
            val hash = WelderexAppFileApi.getFileQuickHash(
                AppBaseApplication.getContext(), srcFile, sampleSize = 64
            )
            flag = convertADict(
                if (WelderexAppEnvApi.isShangdi()) 1 else 0,
                sourcePath!!, dictPath!!, seed
            ) >= 0
            WelderexAppFileApi.deleteFileOrDir(sourcePath)
            if (!flag) {
                // On failure the stored hash is set to an empty string and the half-written output
                // is removed. Together with the deleted source, nothing stays behind to reload.
                PreferenceStore.putString("00683_${TextKeys.keyOf(srcFile.name)}", "")
                WelderexAppFileApi.deleteFileOrDir(dictPath)
            } else {
                // A null hash is stored as an empty string.
                PreferenceStore.putString("00683_${TextKeys.keyOf(srcFile.name)}", hash ?: "")
            }
            WelderexLogApi.nLog("$TAG->convertDict() $dictPath status=$flag consume=${System.currentTimeMillis() - begin}")
        } else {
            WelderexLogApi.nLog("$TAG->convertDict() failed $sourcePath not exist")
        }
        return flag
    }

    /**
     * Runs one native field lookup per key. Before loading, or with an empty list, it returns an
     * empty map instead of null.
     */
    fun getFieldsByKeys(keys: List<String>, field: String): Map<String, String?> {
        return if (!loaded || keys.isEmpty()) {
            mapOf()
        } else {
            keys.associateWith { key -> searchByKeyField(this.dictId, key, field) }
        }
    }

    fun getFieldByKey(key: String?, field: String): String? {
        return if (!loaded || key.isNullOrEmpty()) {
            null
        } else searchByKeyField(this.dictId, key, field)
    }

    fun getFieldsByUwids(uwids: List<Int>, field: String): Map<Int, String?> {
        return if (!loaded || uwids.isEmpty()) {
            mapOf()
        } else {
            // Non-positive uwids are filtered out before the lookup, so they are missing from the
            // result map rather than mapped to null.
            uwids.filter { it > 0 }.associateWith { uwid -> searchByUwidField(this.dictId, uwid, field) }
        }
    }

    /**
     * Uses the same rule as getFieldsByUwids: a non-positive uwid, or an unloaded dictionary,
     * gives null without a native call.
     */
    fun getFieldByUwid(uwid: Int, field: String): String? {
        return if (!loaded || uwid <= 0) {
            null
        } else searchByUwidField(this.dictId, uwid, field)
    }
}
