/*
 * Reads JSON character by character for the parsers built on it. It keeps one lookahead character
 * and its offset, skips whitespace, matches keywords and punctuation, decodes string contents and
 * raises JsonReaderException with the current location. The first character is read while the
 * trait initializes. Each advance or advanceChar call replaces cursorChar and records the offset
 * it came from, so every check inspects cursorChar before moving on. Strings collect in a char
 * buffer sized from the companion's charbuffersize and spill into a StringBuilder when longer.
 */
package org.mule.weave.v2.module.core.json.reader

import org.mule.weave.v2.module.json.reader.JsonReaderException
import org.mule.weave.v2.module.core.json.reader.indexed.JsonLocation
import org.mule.weave.v2.module.reader.ReaderInput._
import org.mule.weave.v2.module.reader.ReaderLocation
import org.mule.weave.v2.module.reader.SourceReader

object JsonTokenizer {

  /**
   * This is global and mutable. strBuffer takes its size when each tokenizer is built, and
   * parseString fills it only up to its own length, so a change reaches only later tokenizers.
   */
  var charbuffersize = 1024
}

/**
  * This class parses a subset of JSON with limited support for parsing strings.
  */
trait JsonTokenizer {

  val input: SourceReader
  val name: String

  /**
   * Offset of cursorChar within input. It is set from input.position() just before each read, so
   * it points at the character now held, and starts at 0 for the first one.
   */
  protected var cursorCharLocation = 0L

  /**
   * Read during trait initialization, so input must already be set by then, for instance as a
   * constructor val of the implementing class. An abstract val defined later in a class body would
   * still be null here.
   */
  protected var cursorChar: Int = input.readAscii()
  protected val strBuffer = new Array[Char](JsonTokenizer.charbuffersize)

  def currentChar = cursorChar

  /**
   * Seekable inputs get a full ReaderLocation. Otherwise the location's string is just the offset,
   * and line and column report -1.
   */
  def location(): JsonLocation = {
    if (input.supportsSeek()) {
      new JsonLocation(name, ReaderLocation(cursorCharLocation, input))
    } else {
      new JsonLocation(name, new ReaderLocation(cursorCharLocation, input) {
        override def locationString(): String = cursorCharLocation.toString

        override def line(): Int = -1

        override def column(): Int = -1
      })
    }
  }

  /**
   * Call with cursorChar on the first character after the opening quote. Characters are copied
   * until a quote, EOF or a control character below 0x20 is reached. That character is not
   * consumed, so the caller finds the closing quote in cursorChar. Example with a 1024-char buffer
   * and a 2500-char string: two full buffers (2048 chars) go to additional, and the last 452 are
   * appended from the buffer at the end.
   */
  def parseString(): String = {
    // Append to StringBuilder additional if input string does not fit in buffer
    // Never set outside of the loop below
    var additional: java.lang.StringBuilder = null
    var i = 0
    var keepReading = true
    while (keepReading) {
      while (i < strBuffer.length && keepReading) {
        if (ValidUnescapedAscii(cursorChar)) {
          strBuffer(i) = cursorChar.toChar
        } else {
          cursorChar match {
            case '"' | EOF =>
              keepReading = false
            case '\\' =>
              // The backslash is skipped with advance, and the following letter chooses the stored
              // character. The shared advanceChar below then moves past the escape's last
              // character.
              advance()
              cursorChar match {
                case '\\' | '/' | '"' => strBuffer(i) = cursorChar.toChar
                case 'n' => strBuffer(i) = '\n'
                case 'r' => strBuffer(i) = '\r'
                case 't' => strBuffer(i) = '\t'
                case 'b' => strBuffer(i) = '\b'
                case 'f' => strBuffer(i) = '\f'
                case 'u' =>
                  val hexChars = new Array[Char](4)
                  advance()
                  hexChars(0) = cursorChar.toChar
                  advance()
                  hexChars(1) = cursorChar.toChar
                  advance()
                  hexChars(2) = cursorChar.toChar
                  advance()
                  hexChars(3) = cursorChar.toChar

                  try {
                    // The four characters are parsed as hex, and non-hex input is reported as a
                    // reader error. A code point in the Basic Multilingual Plane fills one slot. A
                    // valid one outside it is split into a high and a low surrogate that take two
                    // slots.
                    val codePoint: Int = Integer.parseInt(new String(hexChars), 16)
                    if (Character.isBmpCodePoint(codePoint)) {
                      strBuffer(i) = codePoint.toChar
                    } else if (Character.isValidCodePoint(codePoint)) {
                      if (i + 1 >= strBuffer.length) {
                        if (additional == null) {
                          additional = new java.lang.StringBuilder(JsonTokenizer.charbuffersize * 2)
                        }
                        additional.append(new String(strBuffer))
                        i = 0
                      }
                      strBuffer(i + 1) = Character.lowSurrogate(codePoint)
                      strBuffer(i) = Character.highSurrogate(codePoint)
                      i += 1
                    } else {
                      throw new JsonReaderException("Unexpected character " + new String(hexChars), location())
                    }
                  } catch {
                    case e: NumberFormatException =>
                      throw new JsonReaderException(
                                                     "Unable to parse " + new String(hexChars) + " as number.",
                                                     location()
                      )
                  }
                case ch => throw new JsonReaderException("Unexpected character " + displayCharacter(ch), location())
              }
            // Any other character outside the accepted unescaped set is still stored. One below
            // 0x20 ends the loop and is left out of the result, because i is not advanced for it.
            case ch =>
              strBuffer(i) = ch.toChar
              keepReading = ch >= 0x20
          }
        }
        // advanceChar reads with input.read rather than readAscii, so string content goes through
        // the full character reader.
        if (keepReading) {
          advanceChar()
          i += 1
        }
      }
      // The buffer filled before the string ended, so it is flushed whole into additional and
      // reused from index 0.
      if (keepReading) {
        if (additional == null) {
          additional = new java.lang.StringBuilder(JsonTokenizer.charbuffersize * 2)
        }
        additional.append(new String(strBuffer))
        i = 0
      }
    }

    if (additional != null) {
      additional.append(new String(strBuffer, 0, i))
      additional.toString
    } else {
      new String(strBuffer, 0, i)
    }
  }

  /**
   * Checks cursorChar as one string character without storing it, and consumes an escape through
   * readEscapedChar. It returns false at a quote, at EOF or at a control character below 0x20. It
   * does not move past an ordinary character itself.
   */
  protected def readChar(): Boolean = {
    if (ValidUnescapedAscii(cursorChar)) {
      true
    } else {
      cursorChar match {
        case '"' | EOF =>
          false
        case '\\' =>
          advance()
          readEscapedChar()
          true
        case ch =>
          ch >= 0x20
      }
    }
  }

  /**
   * Expects cursorChar on the letter after the backslash. For u it advances four times, leaving
   * cursorChar on the last hex digit without checking the digits. The other valid letters stay
   * put, and anything else fails.
   */
  protected def readEscapedChar(target: Option[StringBuilder] = None): Unit = {
    cursorChar match {
      case 'u' =>
        advance()
        advance()
        advance()
        advance()
        ()
      case '\\' | '/' | '"' | 'b' | 'f' | 'n' | 'r' | 't' =>
        ()
      case _ =>
        fail("JSON escape sequence")
    }
  }

  /**
   * Hands cursorChar and fail to failIfNotEndOfInput from ReaderInput.
   */
  def eof(): Unit = {
    failIfNotEndOfInput(cursorChar, fail(_))
  }

  /**
   * The keyword helpers expect cursorChar on the first letter. They skip it with advance and
   * require each remaining letter, so afterwards cursorChar sits just past the keyword. A mismatch
   * fails, naming the expected letter.
   */
  protected def requireFalse(): Unit = {
    advance()
    require('a')
    require('l')
    require('s')
    require('e')
  }

  protected def requireNull(): Unit = {
    advance()
    require('u')
    require('l')
    require('l')
  }

  protected def requireTrue(): Unit = {
    advance()
    require('r')
    require('u')
    require('e')
  }

  def advance(): Boolean = {
    cursorCharLocation = input.position()
    cursorChar = input.readAscii()
    true
  }

  protected def advanceChar(): Boolean = {
    cursorCharLocation = input.position()
    cursorChar = input.read()
    true
  }

  /**
   * Skips whitespace around an optional c. It returns true and consumes c plus the trailing
   * whitespace when c is present. Otherwise it returns false with only the leading whitespace
   * consumed.
   */
  def ws(c: Char): Boolean = {
    ws()
    if (advanceIf(c)) {
      ws()
      true
    } else false
  }

  @annotation.tailrec
  final def ws(): Unit = cursorChar match {
    case ' ' | '\n' | '\r' | '\t' =>
      advance()
      ws()
    case _ => ()
  }

  protected def advanceIf(c: Char): Boolean = if (cursorChar == c) { advance(); true } else false

  /**
   * require and requireChar differ only in moving with readAscii or with read after a match.
   */
  protected def require(c: Char): Unit = if (!advanceIf(c)) fail("'" + c + "'")

  protected def advanceCharIf(c: Char): Boolean = if (cursorChar == c) { advanceChar(); true } else false

  protected def requireChar(c: Char): Unit = if (!advanceCharIf(c)) fail("'" + c + "'")

  /**
   * Always throws. location and errorChar default to the current position and character, and
   * errorChar is narrowed to a Char.
   */
  def fail(target: String, location: JsonLocation = this.location(), errorChar: Int = cursorChar): Nothing = throw JsonReaderException(target, location, errorChar.toChar, name)
}
