/*
 * Declares one dictionary's contract: lifecycle calls that prepare and release it, lookups by key
 * or uwid with batch forms, and content read by chapter id and a start and end position.
 */
package welderex.hub

/** One dictionary's lookups; implementations answer null until the dictionary is loaded. */
interface LexiconApi {
    /**
     * Lifecycle: three steps that return a Boolean, plus close. Per the type's note, lookups
     * answer null until the dictionary is loaded.
     */
    fun ensureLoaded(): Boolean
    fun convertSource(): Boolean
    fun loadDict(): Boolean
    fun close()

    /**
     * Lookups take nullable input and may answer null. Batch forms map each input to a result that
     * may itself be null, and bytesToUwids alone returns a non-null list.
     */
    fun lookupKeyText(key: String?): String?
    fun lookupKeyBytes(key: String?): ByteArray?
    fun lookupKeyUwid(key: String?): String?
    fun uwidToText(uwid: String?): String?
    fun uwidKeyText(uwid: String?): String?
    fun searchByKeyForIndexList(key: String?): List<String>?
    fun prefixKeyText(key: String?, prefixLength: Int): String?
    fun findSameKeys(key: String?): String?
    fun keysForText(segId: Int): String?
    fun splitQueryText(query: String?): String?
    fun segidBytes(segid: Int): ByteArray?
    fun clickCnText(left: String?, right: String?): String?
    fun clickCnUwids(left: String?, right: String?): List<String>?
    fun lookupUwidBatch(uwids: List<String>?): Map<String, String?>?
    fun keyBatchMap(keys: List<String>?): Map<String, String?>?
    fun uwidKeyBatchMap(uwids: List<String>?): Map<String, String?>?
    fun bytesToUwids(bs: ByteArray?): List<String>

    /**
     * getDescription and highlightStructureBytes return whole blobs. Chapter reads take a chapter
     * id and a startPos to endPos range, returned either as raw bytes or as one of several text
     * views of that range.
     */
    fun getDescription(): ByteArray?
    fun highlightStructureBytes(): ByteArray?
    fun chapterBytes(chapterId: Int): ByteArray?
    fun chapterSliceBytes(chapterId: Int, startPos: Int, endPos: Int): ByteArray?
    fun chapterDuanText(chapterId: Int, startPos: Int, endPos: Int): String?
    fun chapterJuText(chapterId: Int, startPos: Int, endPos: Int): String?
    fun chapterShiwenText(chapterId: Int, startPos: Int, endPos: Int): String?
    fun chapterHighlightText(chapterId: Int, startPos: Int, endPos: Int): String?
    fun chapterSegitemsText(chapterId: Int, startPos: Int, endPos: Int): String?
    fun chapterAudioHighlightText(chapterId: Int, startPos: Int, endPos: Int): String?
}
