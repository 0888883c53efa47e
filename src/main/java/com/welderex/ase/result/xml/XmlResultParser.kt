/*
 * Walks the XML once with a pull parser and looks only at start tags. After rec_paper opens, the
 * first element that carries total_score ends the parse with that score.
 */
package com.welderex.ase.result.xml

import android.util.Xml
import com.welderex.ase.result.IseResult
import java.io.StringReader
import org.xmlpull.v1.XmlPullParser

/**
 * 解析评测结果 XML：rec_paper 下第一个带 total_score 的元素(整篇评测)给出总分。
 * 没有 rec_paper 或总分时抛出异常。
 */
class XmlResultParser {
    fun parse(xml: String): IseResult {
        // Malformed XML makes next() throw XmlPullParserException, which reaches the caller.
        val parser = Xml.newPullParser().apply { setInput(StringReader(xml)) }
        var inPaper = false
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            if (parser.eventType != XmlPullParser.START_TAG) {
                continue
            }
            if (parser.name == "rec_paper") {
                // This flag stays true to the end of the document, so any later element counts.
                inPaper = true
            } else if (inPaper) {
                // The rec_paper tag itself takes the first branch, so its own attributes are never
                // read. A value that is not a number makes toFloat throw NumberFormatException.
                parser.getAttributeValue(null, "total_score")?.let { return IseResult(it.toFloat()) }
            }
        }
        throw IllegalArgumentException("no total_score in rec_paper")
    }
}
