package org.mule.weave.v2.module.core.csv.reader.parser

import java.util.logging.Logger

import org.mule.weave.v2.model.values.KeyValue
import org.mule.weave.v2.module.reader.{ReaderInput, SourceReader}

import scala.collection.mutable
import scala.collection.mutable.ArrayBuffer

/**
 * What the CSV parsers share: the header, the lines skipped before it and before the body, and
 * the character tests of the settings.
 */
abstract class CSVParser(settings: CSVSettings) {

  def sourceReader: SourceReader

  var headers: Array[KeyValue] = Array()
  val headersWithIndex: mutable.Map[String, ArrayBuffer[Int]] = mutable.Map()

  def skipLine(): Unit

  def processHeaders(entries: Array[_ <: CharSequence]): Unit = {
    headers = entries.map(entry => KeyValue(entry.toString))
    entries.zipWithIndex.foreach(entry => headersWithIndex.getOrElseUpdate(entry._1.toString, ArrayBuffer()) += entry._2)
  }

  def skipLines(count: Int): Unit = (0 until count).foreach(_ => skipLine())

  /**
   * The lines between the header and bodyStartLineNumber. Both line numbers count from 1, and 0
   * means not set.
   */
  def linesToSkipBeforeBody: Int = {
    val linesUsed = Math.max(settings.headerLineNumber - 1, 0) + (if (settings.header) 1 else 0)
    if (settings.bodyStartLineNumber > 0) Math.max(settings.bodyStartLineNumber - 1 - linesUsed, 0) else 0
  }

  def read(): Char = sourceReader.read()

  def isEndOfInput(char: Char): Boolean = char == ReaderInput.EOF

  /**
   * Reads past what follows a closing quote, up to the end of the field; true when that ends the
   * record.
   */
  def consumeUntilEndOfEntry(): Boolean = {
    var next = read()
    while (!isColumnSeparator(next) && !isLineEnding(next) && !isEndOfInput(next)) {
      next = read()
    }
    if (next == '\r' && sourceReader.lookAheadAscii() == '\n') {
      sourceReader.readAscii()
    }
    !isColumnSeparator(next)
  }

  def logInvalidEndOfString(): Unit = {
    CSVParser.logger.warning("The input ended inside a quoted value; what was read is kept as the last value.")
  }

  def isQuoteChar(char: Char): Boolean = settings.isQuoteChar(char)

  def isEscapeChar(char: Char): Boolean = settings.isEscapeChar(char)

  def isColumnSeparator(char: Char): Boolean = settings.isColumnSeparator(char)

  def isLineEnding(char: Char): Boolean = settings.isLineEnding(char)

  def requiresEscape(char: Char): Boolean = settings.requiresEscape(char)

  def requiresEscapeInQuoted(char: Char): Boolean = settings.requiresEscapeInQuoted(char)
}

object CSVParser {
  val label_prefix = "column_"

  private val logger = Logger.getLogger(classOf[CSVParser].getName)
}
