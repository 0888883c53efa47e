/*
 * Tests LexiconDict over the tab-separated source format that BaseDaoLocalDict reads. ensureLoaded
 * converts the source into the seed-keyed dict file, deletes the source and stores its quick hash
 * in PreferenceStore, then loads the dict. Lookups answer null or empty before loading and after
 * close. Each test writes the source afresh, since a successful conversion removes it.
 */
package welderex.hub

import com.welderex.framework.api.WelderexAppFileApi
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LexiconDictTest {
    private val app = RuntimeEnvironment.getApplication()
    private val source = File(app.filesDir, "poem.src")
    private val dictFile = File(app.filesDir, "dict/poem.dict")

    /**
     * trimIndent removes the shared indentation and leaves tab-separated records; the chapter text
     * has 12 characters, so items over 0..12 span all of it.
     */
    private fun writeSource() = source.writeText(
        """
        # test dictionary
        D	Test dictionary
        H	pinyin|meaning
        E	11	中	zhōng	pinyin=zhong1
        E	12	国	guó	pinyin=guo2
        E	13	中国	China	pinyin=zhong1 guo2
        E	14	中国人	Chinese person
        E	15	人	rén
        E	18	觉晓	wake at dawn
        E	19	晓	xiǎo
        G	7	我是中国人
        C	3	春眠不觉晓。处处闻啼鸟。
        I	3	duan	0	12	first paragraph
        I	3	ju	0	6	first sentence
        I	3	ju	6	12	second sentence
        I	3	shiwen	0	6	Spring sleep
        I	3	highlight	2	4	不觉
        I	3	seg	0	2	春眠
        I	3	audio	6	12	1500
        """.trimIndent(),
    )

    private fun loadedDict(seed: Int = 5): LexiconDict {
        writeSource()
        // Converts and loads with seed 5; any later load of the same dict file needs that seed.
        return LexiconDict(source.path, dictFile.path, seed, 1).also { assertTrue(it.ensureLoaded()) }
    }

    @Test
    fun convertsLoadsAndAnswersEachLookup() {
        writeSource()
        val hash = WelderexAppFileApi.getFileQuickHash(app, source)!!
        val dict = LexiconDict(source.path, dictFile.path, 5, 1)
        assertTrue(dict.ensureLoaded())
        assertFalse(source.exists())
        // The hash is stored under a key built from the source's file name, not its full path.
        assertEquals(hash, PreferenceStore.get("00683_${TextKeys.keyOf("poem.src")}"))

        assertEquals("China", dict.lookupKeyText("中国"))
        assertEquals("rén", String(dict.lookupKeyBytes("人")!!))
        assertEquals("12", dict.lookupKeyUwid("国"))
        assertEquals("Chinese person", dict.uwidToText("14"))
        assertEquals("中国人", dict.uwidKeyText("14"))
        assertEquals(listOf("13"), dict.searchByKeyForIndexList("中国"))
        // Keys that start with the first character, sorted: 中 sorts before 中国, which sorts before
        // 中国人.
        assertEquals("中\t中国\t中国人", dict.prefixKeyText("中国", 1))
        // Every entry whose key contains 国: 12 (国), 13 (中国) and 14 (中国人).
        assertEquals("12\t13\t14", dict.findSameKeys("国"))
        // Segment 7 splits by longest match into 我, 是 and 中国人, and only 中国人 is a known key.
        assertEquals("中国人", dict.keysForText(7))
        // The longest key has three characters, so 中国人 is taken whole; 我 and 是 are unknown and
        // stand alone, and the final 晓 is a key.
        assertEquals("我\t是\t中国人\t晓", dict.splitQueryText("我是中国人晓"))
        assertEquals("我是中国人", String(dict.segidBytes(7)!!))
        // The click falls on 国, index 3 of 我是中国人; the keys covering it are 中国人, 中国 and 国, listed
        // longest first.
        assertEquals("14\t13\t12", dict.clickCnText("我是中", "国人"))
        // A missing uwid stays in the map with null, as does a key without the asked field further
        // down, whereas uwid 0 is left out of the uwid field map entirely.
        assertEquals(mapOf("11" to "zhōng", "99" to null), dict.lookupUwidBatch(listOf("11", "99")))
        assertEquals(mapOf("人" to "rén"), dict.keyBatchMap(listOf("人")))
        assertEquals(mapOf("15" to "人"), dict.uwidKeyBatchMap(listOf("15")))
        assertEquals("Test dictionary", String(dict.getDescription()!!))
        assertEquals("pinyin|meaning", String(dict.highlightStructureBytes()!!))
        assertEquals("春眠不觉晓。处处闻啼鸟。", String(dict.chapterBytes(3)!!))
        assertEquals("春眠不觉晓", String(dict.chapterSliceBytes(3, 0, 5)!!))
        assertEquals("0\t12\tfirst paragraph", dict.chapterDuanText(3, 0, 12))
        // The ju item 0..6 is excluded because overlap needs its end to exceed the start position,
        // and 6 does not exceed 6.
        assertEquals("6\t12\tsecond sentence", dict.chapterJuText(3, 6, 12))
        // The shiwen item 0..6 comes back whole although only 0..3 is asked for.
        assertEquals("0\t6\tSpring sleep", dict.chapterShiwenText(3, 0, 3))
        assertEquals("2\t4\t不觉", dict.chapterHighlightText(3, 0, 12))
        assertEquals("0\t2\t春眠", dict.chapterSegitemsText(3, 0, 12))
        assertEquals("6\t12\t1500", dict.chapterAudioHighlightText(3, 0, 12))
        assertEquals("zhong1", dict.getFieldByKey("中", "pinyin"))
        assertEquals(mapOf("中" to "zhong1", "人" to null), dict.getFieldsByKeys(listOf("中", "人"), "pinyin"))
        // A field value may hold spaces, since only tabs separate the fields of a record.
        assertEquals("zhong1 guo2", dict.getFieldByUwid(13, "pinyin"))
        assertEquals(mapOf(12 to "guo2"), dict.getFieldsByUwids(listOf(0, 12), "pinyin"))
        dict.close()
    }

    @Test
    fun lookupsAnswerNothingBeforeLoadingAndAfterClose() {
        writeSource()
        val dict = LexiconDict(source.path, dictFile.path, 5, 1)
        assertNull(dict.lookupKeyText("中"))
        assertTrue(dict.ensureLoaded())
        dict.close()
        assertNull(dict.lookupKeyText("中"))
        assertNull(dict.chapterBytes(3))
        assertNull(dict.clickCnUwids("我", "中"))
        // After close the field batches answer empty maps rather than null.
        assertEquals(emptyMap<String, String?>(), dict.getFieldsByKeys(listOf("中"), "pinyin"))
        assertEquals(emptyMap<Int, String?>(), dict.getFieldsByUwids(listOf(11), "pinyin"))
    }

    @Test
    fun missingSourceOrWrongSeedLeavesItUnloaded() {
        // The source has not been written yet, so the conversion fails.
        assertFalse(LexiconDict(source.path, dictFile.path, 5, 2).ensureLoaded())
        loadedDict().close()
        // With no source path only the dict file left by loadedDict is read; seed 6 does not
        // reproduce the header written with seed 5, and the failed load is expected to leave no
        // dict file behind.
        val wrongSeed = LexiconDict(null, dictFile.path, 6, 2)
        assertFalse(wrongSeed.ensureLoaded())
        assertFalse(dictFile.exists())
        assertNull(wrongSeed.lookupKeyText("中"))
    }

    @Test
    fun clickTakesSingleCharacterMatchesElseSameCharacterEntriesFirst() {
        val dict = loadedDict()
        // The first click gives the same longest-first uwids as clickCnText; the second, on 觉 of
        // 不觉晓, expects 18, 19, 18 in that order.
        assertEquals(listOf("14", "13", "12"), dict.clickCnUwids("我是中", "国人"))
        assertEquals(listOf("18", "19", "18"), dict.clickCnUwids("不", "觉晓"))
        dict.close()
    }

    @Test
    fun bytesToUwidsDropsNonPositiveAndPartialWords() {
        val bytes = byteArrayOf(0, 0, 0, 5, 0, 0, 0, 0, -1, -1, -1, -1, 0, 0, 1, 2, 9)
        // The bytes read as big-endian 4-byte words 5, 0, -1 and 0x00000102 = 258; 0 and -1 are
        // dropped, and the single trailing byte 9 is too short for a word.
        assertEquals(listOf("5", "258"), loadedDict().bytesToUwids(bytes))
    }
}
