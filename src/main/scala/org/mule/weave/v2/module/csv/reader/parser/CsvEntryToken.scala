/*
 * A field of an indexed CSV parse, as two longs: the offset of its text in the input, then its
 * length with the top bit set when it was quoted.
 */
package org.mule.weave.v2.module.csv.reader.parser

import org.mule.weave.v2.module.core.csv.reader.parser.CSVSettings

object CsvEntryToken {

  private val QUOTED_BIT = 1L << 63

  def apply(offset: Long, length: Long, quoted: Boolean): Array[Long] = Array(offset, if (quoted) length | QUOTED_BIT else length)

  def offset(token: Array[Long]): Long = token(0)

  def length(token: Array[Long]): Long = token(1) & ~QUOTED_BIT

  def isQuoted(token: Array[Long]): Boolean = (token(1) & QUOTED_BIT) != 0
}

/**
 * Applies the settings' escape rules to the text of a field: the escape character takes the next
 * character as it is, where that character needs escaping; in an unquoted field the quote
 * character is kept as it is.
 */
class CSVSettingsHelper(settings: CSVSettings) {

  def unescape(value: String, isQuoted: Boolean): String = {
    val builder = new java.lang.StringBuilder(value.length)
    var index = 0
    while (index < value.length) {
      val char = value.charAt(index)
      val escapes = settings.isEscapeChar(char) && (isQuoted || !settings.isQuoteChar(char)) && index + 1 < value.length && {
        val next = value.charAt(index + 1)
        if (isQuoted) settings.requiresEscapeInQuoted(next) else settings.requiresEscape(next)
      }
      if (escapes) index += 1
      builder.append(value.charAt(index))
      index += 1
    }
    builder.toString
  }
}

object CSVSettingsHelper {
  def apply(settings: CSVSettings): CSVSettingsHelper = new CSVSettingsHelper(settings)
}
