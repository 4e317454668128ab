/*
 * Indexes a CSV input so that fields are read from the source only when they are used. The
 * constructor skips the lines before the header, reads the header if one is set, and skips the
 * lines before the body. The body is scanned on first use, storing one token per field. Both
 * arrays are closed together with the evaluation context.
 */
package org.mule.weave.v2.module.core.csv.reader.parser

import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.module.csv.reader.parser.{CSVSettingsHelper, CsvEntryToken, IndexedCSVCharSequence}
import org.mule.weave.v2.module.reader.{DefaultLongArray, SourceReader}
import org.mule.weave.v2.module.xml.reader.TokenArray

import scala.collection.mutable.ArrayBuffer

/**
 * Parses by the same rules as StreamingCSVParser, but keeps each field as a token (offset, length,
 * quoted) whose text is read from the input only when it is used. The body is parsed at the first
 * use of the records.
 */
class IndexedCSVParser(val sourceReader: SourceReader, settings: CSVReaderSettings)(implicit ctx: EvaluationContext) extends CSVParser(settings) {

  private val helper = CSVSettingsHelper(settings)
  private val tokens = ctx.registerCloseable(new TokenArray())
  // The index of the first token of each record, and one past the last record
  private val recordStarts = ctx.registerCloseable(new DefaultLongArray())

  // headerLineNumber counts from 1, so a value of 0 or 1 skips nothing and a value of 3 skips two
  // lines.
  skipLines(Math.max(settings.headerLineNumber - 1, 0))
  if (settings.header) {
    // A null record means the input had already ended, and headers then stay empty.
    Option(parseRecord()).foreach(header => processHeaders(header.map(entry).toArray))
  }
  skipLines(linesToSkipBeforeBody)

  /**
   * For example, records with 2 and 3 fields give starts 0 and 2, and the loop's end adds 5, so
   * the count is 2.
   */
  private lazy val recordCount: Long = {
    var record = parseRecord()
    while (record != null) {
      recordStarts += tokens.length
      tokens ++= record.toArray
      record = parseRecord()
    }
    recordStarts += tokens.length
    recordStarts.size - 1
  }

  def size(): Long = recordCount

  /**
   * Record i covers tokens from recordStarts(i) up to recordStarts(i+1); the closing entry makes
   * this range valid for the last record as well. The body must already be parsed by size(), as
   * CSVIndexedArraySeq ensures.
   */
  def record(index: Long): Array[IndexedCSVCharSequence] = {
    (recordStarts(index) until recordStarts(index + 1)).map(token => entry(tokens(token))).toArray
  }

  private def entry(token: Array[Long]) = new IndexedCSVCharSequence(token, sourceReader, helper)

  override def skipLine(): Unit = {
    var next = read()
    while (!isLineEnding(next) && !isEndOfInput(next)) {
      next = read()
    }
    if (next == '\r' && sourceReader.lookAheadAscii() == '\n') {
      sourceReader.readAscii()
    }
  }

  /**
   * The field tokens of the next record, or null at the end of the input.
   */
  private def parseRecord(): ArrayBuffer[Array[Long]] = {
    var fields = ArrayBuffer[Array[Long]]()
    do {
      // Reaching the end of input returns no record, so an empty line after the final line ending
      // adds no record.
      if (isEndOfInput(sourceReader.lookAheadAscii())) {
        return null
      }
      fields = ArrayBuffer[Array[Long]]()
      var recordFinished = false
      while (!recordFinished) {
        val (token, finished) = parseField()
        fields += token
        recordFinished = finished
      }
    } while (settings.ignoreEmptyLine && fields.length == 1 && entry(fields(0)).toString.trim.isEmpty)
    fields
  }

  private def parseField(): (Array[Long], Boolean) = {
    val start = sourceReader.position()
    var onlyWhiteSpaceAdded = true
    while (true) {
      val at = sourceReader.position()
      val next = read()
      if (isQuoteChar(next)) {
        // A quote opens a quoted field only when nothing but whitespace came before it; otherwise
        // the quote stays in the field's text.
        if (onlyWhiteSpaceAdded) return parseQuotedField()
      } else if (isEscapeChar(next) && requiresEscape(sourceReader.lookAheadAscii())) {
        // The escaped character is consumed together with the escape, so an escaped separator does
        // not end the field.
        read()
      } else if (isColumnSeparator(next)) {
        return (CsvEntryToken(start, at - start, quoted = false), false)
      } else if (isEndOfInput(next)) {
        return (CsvEntryToken(start, at - start, quoted = false), true)
      } else if (isLineEnding(next)) {
        if (next == '\r' && sourceReader.lookAheadAscii() == '\n') {
          sourceReader.readAscii()
        }
        return (CsvEntryToken(start, at - start, quoted = false), true)
      } else if (onlyWhiteSpaceAdded) {
        // Characters at or below 0x20 count as whitespace.
        onlyWhiteSpaceAdded = next <= 0x20
      }
    }
    throw new IllegalStateException()
  }

  private def parseQuotedField(): (Array[Long], Boolean) = {
    val start = sourceReader.position()
    while (true) {
      val at = sourceReader.position()
      val next = read()
      if (isEscapeChar(next) && requiresEscapeInQuoted(sourceReader.lookAheadAscii())) {
        read()
      } else if (isQuoteChar(next)) {
        // The token begins just after the opening quote and ends before the closing quote; any
        // text after the closing quote up to the separator is skipped.
        return (CsvEntryToken(start, at - start, quoted = true), consumeUntilEndOfEntry())
      } else if (isEndOfInput(next)) {
        // An unterminated quote keeps what was read as the field's value and ends the record.
        logInvalidEndOfString()
        return (CsvEntryToken(start, at - start, quoted = true), true)
      }
    }
    throw new IllegalStateException()
  }
}
