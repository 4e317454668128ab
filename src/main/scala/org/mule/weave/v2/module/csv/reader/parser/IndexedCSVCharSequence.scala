/*
 * Reads a CSV cell lazily from a token of longs that CsvEntryToken decodes into offset, byte
 * length and quoted flag. On the first toString, the text is read from the source reader and
 * unescaped, then cached.
 */
package org.mule.weave.v2.module.csv.reader.parser

import org.mule.weave.v2.module.core.csv.reader.CSVLocation
import org.mule.weave.v2.module.reader.SourceReader
import org.mule.weave.v2.parser.location.Location

class IndexedCSVCharSequence(val token: Array[Long], contentReader: SourceReader, csvEscape: CSVSettingsHelper) extends CSVCharSequence {

  override def toString(): String = strValue

  /**
   * A zero-length token yields an empty string without reading from the source.
   */
  lazy val strValue: String = {
    if (byteLength == 0) {
      ""
    } else {
      val value = contentReader.readEncodedString(position, byteLength)
      csvEscape.unescape(value, isQuoted)
    }
  }

  def position: Long = CsvEntryToken.offset(token)

  def byteLength: Long = CsvEntryToken.length(token)

  def isQuoted: Boolean = CsvEntryToken.isQuoted(token)

  override def location(): Location = new CSVLocation(this)
}
