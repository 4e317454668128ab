/*
 * Reads escaped text from a CharSequence and turns each escape sequence into the character it
 * stands for. Read lengths count unescaped characters, while the stored position indexes the raw,
 * escaped input. read moves that position past the last raw character it used, so repeated reads
 * walk forward through the sequence; seek and reset only move the index. readAll unescapes
 * everything at once.
 */
package org.mule.weave.v2.module.json.reader.indexed

import org.mule.weave.v2.model.structure.BufferedCharSequenceReader
import org.mule.weave.v2.module.core.json.reader.indexed.{JsonString, UnescapeChars}

class UnescapedBufferedCharSequenceReader(cs: CharSequence) extends BufferedCharSequenceReader {

  /**
   * Raw index into cs, not an offset into the unescaped output.
   */
  private var charSequencePosition: Long = 0

  override def reset(): Unit = seek(0)

  override def seek(position: Long): Unit = {
    charSequencePosition = position
  }

  override def position(): Long = charSequencePosition

  override def read(length: Int): Option[String] = {
    val unescapeChars = unescapeCharsUntilSize(charSequencePosition.toInt, length)
    if (unescapeChars.unescaped.isEmpty) {
      None
    } else {
      // Reading one character from "\n..." at position 0 uses raw indices 0 and 1, so the position
      // becomes 2.
      charSequencePosition = unescapeChars.lastIndexRead + 1
      Some(unescapeChars.unescaped)
    }
  }

  private def unescapeCharsUntilSize(offset: Int, length: Int): UnescapeChars = {
    var charsCounter: Int = 0
    var index = offset
    val b: java.lang.StringBuilder = new java.lang.StringBuilder
    while (charsCounter < length) {
      try {
        val charAt = cs.charAt(index)
        var nextIndex = index + 1
        if (charAt == '\\') {
          val controlChar = cs.charAt(nextIndex)
          nextIndex = nextIndex + 1
          controlChar match {
            case '"' => b.append('\"')
            case '\\' => b.append('\\')
            case '/' => b.append('/')
            case 'b' => b.append('\b')
            case 'f' => b.append('\f')
            case 'n' => b.append('\n')
            case 'r' => b.append('\r')
            case 't' => b.append('\t')
            case 'u' =>
              val hexChars: Array[Char] = new Array[Char](4)
              Range(0, 4).foreach { idx =>
                val unicodeChar = cs.charAt(nextIndex)
                nextIndex = nextIndex + 1
                hexChars(idx) = unicodeChar
              }
              val codePoint: Int = Integer.parseInt(new String(hexChars), 16)
              b.appendCodePoint(codePoint)
          }
        } else {
          b.append(charAt)
        }
        index = nextIndex
        charsCounter = charsCounter + 1
      } catch {
        // Running past the end of the sequence ends the read with what was unescaped so far
        case e: Exception =>
          // index still marks the start of the unfinished character, so any escape cut off by the
          // end is dropped.
          return UnescapeChars(index - 1, b.toString())
      }
    }
    UnescapeChars(index - 1, b.toString())
  }

  override def readAll(): String = {
    val unescapeChars = cs.toString
    // Set to the raw length so the position stays in the raw units that read uses.
    charSequencePosition = unescapeChars.length
    JsonString.unescapeChars(unescapeChars)
  }
}

object UnescapedBufferedCharSequenceReader {
  def apply(charSequence: CharSequence): UnescapedBufferedCharSequenceReader = new UnescapedBufferedCharSequenceReader(charSequence)
}
