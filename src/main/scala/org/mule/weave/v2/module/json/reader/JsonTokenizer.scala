/*
 * Tokenizes JSON one character at a time from a SourceReader, keeping the current character in
 * cursorChar and its offset in cursorCharLocation. Every advance method updates both fields
 * together, and the parse helpers read cursorChar and then advance past what they consumed.
 * parseString collects string content into a shared fixed-size buffer and spills to a
 * StringBuilder on long strings. Failures become JsonReaderException carrying a JsonLocation built
 * from the cursor offset. The companion object holds the buffer size.
 */
package org.mule.weave.v2.module.json.reader

import org.mule.weave.v2.module.core.json.reader.indexed.JsonLocation
import org.mule.weave.v2.module.reader.ReaderInput.EOF
import org.mule.weave.v2.module.reader.{ReaderLocation, SourceReader}

/**
 * This components provides base methods for tokenizing a JSON document
 */
trait JsonTokenizer {

  val input: SourceReader

  val name: String

  /**
   * The position of token being processed by this tokenizer.
   * The position is defined as the number of characters read from the start of the underlying reader.
   */
  protected var cursorCharLocation = 0L

  /**
   * The first character is read while the trait initializes, so input must already be set when the
   * trait body runs, for example as a constructor parameter of the implementing class.
   */
  protected var cursorChar: Char = input.readAscii

  def currentChar: Char = {
    cursorChar
  }

  /**
   * With seek support the ReaderLocation can work out line and column from the offset. Without it,
   * line and column are -1 and the location prints as the raw offset.
   */
  def location(): JsonLocation = {
    if(input.supportsSeek) {
      new JsonLocation(name, ReaderLocation(cursorCharLocation, input))
    } else {
      //Cannot do a seek, to be able to calculate line and column
      new JsonLocation(name, new ReaderLocation(cursorCharLocation, input) {
        override def locationString: String = cursorCharLocation.toString

        override def line: Int = -1

        override def column: Int = -1
      })
    }
  }

  /**
   * Reused by every parseString call on this tokenizer, so the String returned from one call is
   * copied out of it. Its size is fixed from the companion value when the tokenizer is
   * constructed.
   */
  protected val strBuffer: Array[Char] = new Array[Char](JsonTokenizer.charbuffersize)

  /**
   * Expects the cursor on the first character after the opening quote and stops on the closing
   * quote without consuming it. It also stops at end of input or at a control character, and that
   * character is not included in the result. Content characters are read with advanceChar. Escape
   * letters and hex digits are read with advance.
   */
  def parseString(): String = {
    var additional: java.lang.StringBuilder = null
    var i = 0
    var keepReading = true
    while (keepReading) {
      while (i < strBuffer.length && keepReading) {
        // Fast path for most characters that can be copied as they are (no control chars, '"', '\\' or end of input)
        if (((1L << cursorChar) & ((31 - cursorChar) >> 31) & 0x7ffffffbefffffffL) != 0L) {
          strBuffer(i) = cursorChar
        } else {
          cursorChar match {
            case '\"' | EOF => keepReading = false
            // advance moves onto the escape letter, and the shared advanceChar at the end of the
            // loop steps past it. For example, `\n` stores one newline and leaves the cursor two
            // characters later.
            case '\\' => advance(); cursorChar match {
              case '\\' | '\"' | '/' => strBuffer(i) = cursorChar
              case 'b' => strBuffer(i) = '\b'
              case 'f' => strBuffer(i) = '\f'
              case 'n' => strBuffer(i) = '\n'
              case 'r' => strBuffer(i) = '\r'
              case 't' => strBuffer(i) = '\t'
              case 'u' =>
                //String handling is OK never arrives from the stream a unicode char that cannot be represented as int
                val hexChars = new Array[Char](4)
                advance()
                hexChars(0) = cursorChar
                advance()
                hexChars(1) = cursorChar
                advance()
                hexChars(2) = cursorChar
                advance()
                hexChars(3) = cursorChar
                try {
                  val codePoint = Integer.parseInt(new String(hexChars), 16)
                  if (Character.isBmpCodePoint(codePoint)) {
                    //BMP fit in one char
                    strBuffer(i) = codePoint.toChar
                  } else if (Character.isValidCodePoint(codePoint)) {
                    //Should fit in two chars
                    if (i + 1 >= strBuffer.length) {
                      //We are approaching the limit of the buffer, appending the buffer to the additional string builder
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
                    throw new JsonReaderException(s"Unexpected character ${new String(hexChars)}", location())
                  }

                } catch {
                  case e: NumberFormatException =>
                    throw new JsonReaderException(s"Unable to parse ${new String(hexChars)} as number.", location())
                }
              case i =>
                throw new JsonReaderException(s"Unexpected character ${i}", location())
            }
            case c =>
              strBuffer(i) = c
              // control characters end the string
              keepReading = c >= ' '
          }
        }
        if (keepReading) {
          advanceChar()
          i += 1
        }
      }
      // The inner loop only exits with keepReading still true when the buffer is full. In that
      // case all of it is flushed and filling restarts at zero. With 1024 slots, a 2500-character
      // string flushes twice (2048 characters), and the final 452 are appended at the end.
      if (keepReading) {
        //We are approaching the limit of the buffer, appending the buffer to the additional string builder
        if (additional == null) {
          additional = new java.lang.StringBuilder(JsonTokenizer.charbuffersize * 2)
        }
        additional.append(new String(strBuffer))
        i = 0
      }
    }
    if (additional != null) {
      additional.append(new String(strBuffer, 0, i))
      additional.toString()
    } else {
      new String(strBuffer, 0, i)
    }
  }

  /**
   * Checks the current string character without storing it and without advancing past it. It
   * returns false at a closing quote, at end of input or at a control character. A backslash
   * consumes its escape sequence through readEscapedChar.
   */
  protected def readChar(): Boolean = {
    // Fast path for most characters that can be read as they are (no control chars, '"', '\\' or end of input)
    if (((1L << cursorChar) & ((31 - cursorChar) >> 31) & 0x7ffffffbefffffffL) != 0L) {
      true
    } else {
      cursorChar match {
        case '\"' | EOF => false
        case '\\' => advance(); readEscapedChar(); true
        case c => c >= ' '
      }
    }
  }

  protected def readEscapedChar(target: Option[StringBuilder] = None): Unit = (cursorChar: @annotation.switch) match {
    case '"' | '\\' | 'b' | 'f' | 'n' | 'r' | 't' | '/' => //TODO collect char
    case 'u' => advance(); advance(); advance(); advance() //TODO collect unicode char
    // Any letter outside the JSON escape set aborts parsing.
    case _ => fail("JSON escape sequence")
  }

  def eof(): Unit = {
    if (cursorChar != EOF) fail("Expecting end of input but got `" + cursorChar)
  }

  protected def requireFalse(): Unit = {
    // Called with the cursor on the leading 'f'. The first advance skips that letter, and each
    // require checks and consumes one more. The other literal helpers work the same way.
    advance(); require('a'); require('l'); require('s'); require('e')
  }

  protected def requireNull(): Unit = {
    advance(); require('u'); require('l'); require('l')
  }

  protected def requireTrue(): Unit = {
    advance(); require('r'); require('u'); require('e')
  }

  /**
   * The position is taken before reading, so cursorCharLocation is always the offset of the
   * character now in cursorChar.
   */
  def advance(): Boolean = {
    cursorCharLocation = input.position
    cursorChar = input.readAscii()
    true
  }

  /**
   * Same bookkeeping as advance, but uses read instead of readAscii. parseString uses it for
   * string content.
   */
  protected def advanceChar(): Boolean = {
    cursorCharLocation = input.position
    cursorChar = input.read()
    true
  }

  /**
   * Skips whitespace, then consumes c and the whitespace after it if c is next. On false the
   * cursor rests on the first non-whitespace character.
   */
  def ws(c: Char): Boolean = {
    ws(); if (advanceIf(c)) {
      ws(); true
    } else false
  }

  // Skips spaces, tabs, line feeds and carriage returns
  @annotation.tailrec
  final def ws(): Unit = {
    // (cursorChar - 64) >> 31 is -1 only below 64, so characters whose shift wraps into the low
    // bits never match. tailrec turns the recursion into a loop, so long whitespace runs do not
    // grow the stack.
    if ((((1L << cursorChar) & ((cursorChar - 64) >> 31) & 0x100002600L) != 0)) {
      advance()
      ws()
    }
  }

  protected def advanceIf(c: Char): Boolean = if (cursorChar == c) {
    advance(); true
  } else false

  /**
   * On a mismatch the cursor does not move, and the error names the expected character in quotes.
   */
  protected def require(c: Char): Unit = if (!advanceIf(c)) fail(s"'$c'")

  protected def advanceCharIf(c: Char): Boolean = if (cursorChar == c) {
    advanceChar(); true
  } else false

  protected def requireChar(c: Char): Unit = if (!advanceCharIf(c)) fail(s"'$c'")

  /**
   * The default arguments are evaluated at the call, capturing the current location and character.
   * The return type Nothing lets fail sit where any value is expected.
   */
  def fail(target: String, location: JsonLocation = this.location(), errorChar: Char = cursorChar): Nothing = throw JsonReaderException(target, location, errorChar, name)

}

object JsonTokenizer {
  /**
   * A process-wide mutable setting read by every tokenizer created after it changes.
   */
  var charbuffersize = 1024
}
