/*
 * Streams CSV records from a SourceReader as ObjectValues, one record per step. During
 * construction it skips lines up to the header line, parses the header record when enabled, and
 * then skips the lines before the body. hasNext parses the next record lazily and caches it in
 * _next, and next hands it out and clears the cache, so input is read only as records are
 * consumed. Each entry is read into a fixed char buffer that spills into a reusable builder when
 * full. A quote seen before any non-whitespace character switches the entry into quoted mode.
 */
package org.mule.weave.v2.module.core.csv.reader.parser

import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.model.values.ObjectValue
import org.mule.weave.v2.module.core.common.ReusableStringBuilder
import org.mule.weave.v2.module.core.csv.exception.CSVParsingException
import org.mule.weave.v2.module.core.json.reader.JsonTokenizer
import org.mule.weave.v2.module.reader.{ReaderInput, SourceReader}
import org.mule.weave.v2.module.csv.reader.parser.{CSVCharSequence, CSVObjectSeq, DefaultCSVCharSequence}
import org.mule.weave.v2.parser.location.UnknownLocation

class StreamingCSVParser(val sourceReader: SourceReader, //This should be the reader
                         csvSettings: CSVReaderSettings)
                        (implicit ctx: EvaluationContext) extends CSVParser(csvSettings) with Iterator[ObjectValue] {

  protected val strBuffer = new Array[Char](JsonTokenizer.charbuffersize)
  protected var strBufferLength = 0
  private val longStringBuilder = new ReusableStringBuilder(JsonTokenizer.charbuffersize)

  // Runs inside the constructor, so the buffers declared above must already exist, because
  // parseNext writes into them.
  processHeaders()

  /**
   * Record parsed ahead by hasNext but not yet returned. Null means nothing is cached.
   */
  private var _next: Array[CSVCharSequence] = _

  /**
   * Clearing the cache makes the following hasNext parse a fresh record instead of returning this
   * one again.
   */
  override def next(): ObjectValue = {
    if (hasNext) {
      val entries = _next
      _next = null
      ObjectValue(new CSVObjectSeq(entries, headers, headersWithIndex))
    } else {
      throw new CSVParsingException("No more csv items to process.", UnknownLocation)
    }
  }

  /**
   * Repeated calls consume no extra input while a record is cached.
   */
  override def hasNext(): Boolean = {
    if (_next == null) {
      _next = parseNext()
    }
    _next != null
  }

  /**
   * Consumes through the line terminator. A '\r' followed by '\n' keeps the loop going, so
   * "a\r\nb" stops after the '\n' and leaves 'b' next. A lone '\r' or '\n' ends the line on its
   * own.
   */
  def skipLine(): Unit = {
    var next = sourceReader.lookAheadAscii()
    if (next != ReaderInput.EOF) {
      var value = sourceReader.readAscii()
      next = sourceReader.lookAheadAscii()
      while (next != ReaderInput.EOF && value != '\n' && (value != '\r' || next == '\n')) { // remove \r\n when necessary
        value = sourceReader.readAscii()
        next = sourceReader.lookAheadAscii()
      }
    }
  }

  /**
   * With headerLineNumber 3, two lines are skipped, so the third line is read as the header.
   */
  def processHeaders(): Unit = {
    val headerLine = csvSettings.headerLineNumber
    val hasHeaderLine = headerLine > 0

    if (hasHeaderLine) {
      skipLines(headerLine - 1)
    }

    if (csvSettings.header) {
      val headerParsing = parseNext()
      if (headerParsing != null) {
        processHeaders(headerParsing)
      }
    }

    skipLines(linesToSkipBeforeBody)
  }

  /**
   * Returns null when input ends before a record starts. The array is presized to the header
   * count, grows past it, and is trimmed when the record is short: with headers a,b,c the line
   * "1,2" yields two entries. With ignoreEmptyLine set, a record holding one blank entry is
   * discarded and the next line is parsed.
   */
  private def parseNext(): Array[CSVCharSequence] = {
    var recordEntries: Array[CSVCharSequence] = Array()
    var i = 0
    do {
      i = 0
      recordEntries = new Array[CSVCharSequence](headers.length)
      val value = sourceReader.lookAheadAscii()
      var recordFinished = false
      if (value == ReaderInput.EOF) {
        return null
      }
      while (!recordFinished) {
        val entryResult = processNonQuotedEntry()
        recordFinished = entryResult.recordFinished
        if (i < recordEntries.length) {
          recordEntries(i) = entryResult.sequence
        } else {
          recordEntries = recordEntries :+ entryResult.sequence
        }
        i = i + 1
      }
      if (i < headers.length) {
        recordEntries = recordEntries.slice(0, i)
      }
    } while (csvSettings.ignoreEmptyLine && recordEntries.length == 1 && recordEntries(0).toString.trim().isEmpty)
    recordEntries
  }

  /**
   * recordFinished is false after a column separator and true at a line ending or end of input.
   */
  case class EntryResult(sequence: CSVCharSequence, recordFinished: Boolean)

  /**
   * An unterminated quote at end of input still returns what was read, after logging. After the
   * closing quote, consumeUntilEndOfEntry decides whether the record ended.
   */
  def processQuotedEntry(): EntryResult = {
    var result: EntryResult = null
    strBufferLength = 0
    longStringBuilder.reset()
    while (result == null) {
      while (strBufferLength < strBuffer.length && result == null) {
        val next = read()
        if (isEscapeChar(next) && requiresEscapeInQuoted(sourceReader.lookAheadAscii())) {
          //We need to escape the quote
          strBuffer(strBufferLength) = read()
        } else if (isQuoteChar(next)) {
          result = EntryResult(DefaultCSVCharSequence(stringContent), consumeUntilEndOfEntry())
        } else if (isEndOfInput(next)) {
          logInvalidEndOfString()
          result = EntryResult(DefaultCSVCharSequence(stringContent), recordFinished = true)
        } else {
          strBuffer(strBufferLength) = next
        }
        // The increment also runs after a result is built, but stringContent has already captured
        // the text by then.
        strBufferLength = strBufferLength + 1
      }
      if (result == null) {
        // The buffer is full, so its whole content moves to the builder and filling restarts at
        // zero.
        longStringBuilder.append(strBuffer, 0, strBuffer.length)
        strBufferLength = 0
      }
    }
    result
  }

  /**
   * Resets the builder, so the next entry starts empty.
   */
  private def stringContent: String = {
    if (longStringBuilder.hasContent) {
      longStringBuilder.append(strBuffer, 0, strBufferLength)
      longStringBuilder.toStringAndReset
    } else {
      new String(strBuffer, 0, strBufferLength)
    }
  }

  /**
   * Quoted mode resets the buffer, so leading whitespace before the quote in `  "x"` is dropped.
   * In `ab"c` the quote is kept literally.
   */
  def processNonQuotedEntry(): EntryResult = {
    var result: EntryResult = null
    var onlyWhiteSpaceAdded: Boolean = true
    strBufferLength = 0
    longStringBuilder.reset()
    while (result == null) {
      while (strBufferLength < strBuffer.length && result == null) {
        val next = read()
        if (isQuoteChar(next)) {
          if (onlyWhiteSpaceAdded) {
            //It was just white space that have been read we can switch to quoted mode.
            result = processQuotedEntry()
          } else {
            //It was belong the line, we add it as a normal char.
            strBuffer(strBufferLength) = next
          }
        } else if (isEscapeChar(next) && requiresEscape(sourceReader.lookAheadAscii())) {
          strBuffer(strBufferLength) = read()
        } else if (isColumnSeparator(next)) {
          result = EntryResult(DefaultCSVCharSequence(stringContent), recordFinished = false)
        } else if (isEndOfInput(next)) {
          result = EntryResult(DefaultCSVCharSequence(stringContent), recordFinished = true)
        } else if (isLineEnding(next)) {
          result = EntryResult(DefaultCSVCharSequence(stringContent), recordFinished = true)
          // Consumes the '\n' of a CRLF pair, so it does not produce an extra empty record.
          if (next == '\r' && sourceReader.lookAheadAscii() == '\n') { // remove \r\n when necessary
            sourceReader.readAscii()
          }
        } else {
          if (onlyWhiteSpaceAdded) {
            // Once a character above 0x20 is seen, this stays false for the rest of the entry.
            onlyWhiteSpaceAdded = next <= 0x20
          }
          strBuffer(strBufferLength) = next
        }
        strBufferLength = strBufferLength + 1
      }
      if (result == null) {
        longStringBuilder.append(strBuffer, 0, strBuffer.length)
        strBufferLength = 0
      }
    }
    result

  }

}
