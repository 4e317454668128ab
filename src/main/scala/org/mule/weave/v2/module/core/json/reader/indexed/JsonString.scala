/*
 * Holds a JSON string value located in a source by a token's offset and length, and decodes it
 * into characters with its escape sequences resolved. Decoding runs on the first call to evaluate,
 * and the result is cached for later calls. A BufferedCharSequence from the reader is wrapped in
 * an unescaping reader instead of being copied. Any other sequence is unescaped at once into a
 * String by unescapeChars.
 */
package org.mule.weave.v2.module.core.json.reader.indexed

import java.nio.charset.StandardCharsets
import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.model.capabilities.EmptyLocationCapable
import org.mule.weave.v2.model.structure.BufferedCharSequence
import org.mule.weave.v2.model.structure.BufferedCharSequenceReaderPosition
import org.mule.weave.v2.model.structure.ReaderBasedBufferedCharSequence
import org.mule.weave.v2.model.values.CharSequenceValue
import org.mule.weave.v2.module.core.json.reader.indexed.JsonString.unescapeChars
import org.mule.weave.v2.module.reader.SourceReader
import org.mule.weave.v2.module.json.reader.indexed.UnescapedBufferedCharSequenceReader

class JsonString(token: Array[Long],
                 override val sourceReader: SourceReader) extends JsonStreamPointerValue
  with CharSequenceValue
  with EmptyLocationCapable {

  // Decoded lazily on first evaluation and cached afterwards
  private var value: CharSequence = _

  override def evaluate(implicit ctx: EvaluationContext): T = {
    // The null check means the source is read at most once per instance, and later calls return
    // the same cached object.
    if (value == null) {
      value = readCharSequence()
    }
    value
  }

  private def readCharSequence()(implicit ctx: EvaluationContext): CharSequence = {
    // The token supplies the offset and length. Only the buffered case stays lazy; strings and
    // other sequences are fully unescaped here.
    sourceReader.readEncodedCharSequence(getOffset(), getLength()) match {
      case content: String => {
        unescapeChars(content)
      }
      case content: BufferedCharSequence => ReaderBasedBufferedCharSequence(UnescapedBufferedCharSequenceReader(content))
      case bigCharSequence => {
        unescapeChars(bigCharSequence)
      }
    }
  }

  def getLength(): Long = {
    JsonTokenHelper.getValueLength(token)
  }

  def getOffset(): Long = {
    JsonTokenHelper.getOffset(token)
  }
}

case class UnescapeChars(lastIndexRead: Int, unescaped: String)

case class UnescapedJsonBufferedCharSequenceReaderPosition(index: Int) extends BufferedCharSequenceReaderPosition

object JsonString {

  val QUOTED_BYTES: Array[Byte] = "\"".getBytes(StandardCharsets.UTF_8)

  /**
    * Resolves JSON escape sequences. When there are none, the input is returned as is.
    */
  def unescapeChars(cs: CharSequence): String = {
    var i = 0
    // The builder stays null until the first backslash, then starts with the text before it. For
    // example, in a\nb the builder gets "a", then a newline, then "b".
    var result: java.lang.StringBuilder = null
    while (i < cs.length()) {
      val next = cs.charAt(i)
      i += 1
      // A backslash that is the last character is copied unchanged.
      if (next == '\\' && i < cs.length()) {
        if (result == null) {
          result = new java.lang.StringBuilder(cs.subSequence(0, i - 1))
        }
        val controlChar: Char = cs.charAt(i)
        i += 1
        controlChar match {
          case 'u' => {
            val hexChars = new Array[Char](4)
            var index = 0
            while (index < 4 && i < cs.length()) {
              val unicodeChar = cs.charAt(i)
              i += 1
              hexChars(index) = unicodeChar
              index += 1
            }
            val codePoint = Integer.parseInt(new String(hexChars), 16)
            result.appendCodePoint(codePoint)
          }
          case 'b' => result.append('\b')
          case 't' => result.append('\t')
          case 'f' => result.append('\f')
          case 'r' => result.append('\r')
          case 'n' => result.append('\n')
          case '"' | '\\' | '/' => result.append(controlChar)
        }
      } else if (result != null) {
        result.append(next)
      }
    }
    // When no escape was found, the input's own content is returned.
    if (result == null) {
      cs.toString
    } else {
      result.toString
    }
  }

}
