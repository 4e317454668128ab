/*
 * Turns XML entity references back into plain text: the five named entities and decimal or hex
 * numeric references are decoded, and anything else, including a '&' that starts no valid entity,
 * is copied as written. A String is decoded eagerly by unescapeCharsUntilSize, while a
 * BufferedCharSequence is wrapped in a reader-backed sequence. Each '&' goes to unescapeEntity,
 * which tries the named entities and then numeric ones. Each helper returns how many source chars
 * it consumed, with 0 meaning no match. Running past the end of the input is handled by catching
 * IndexOutOfBoundsException instead of checking bounds.
 */
package org.mule.weave.v2.module.core.xml.utils

import org.mule.weave.v2.model.structure.BufferedCharSequence
import org.mule.weave.v2.model.structure.ReaderBasedBufferedCharSequence
import org.mule.weave.v2.module.core.json.reader.indexed.UnescapeChars

object XmlEscapeUtils {

  def unescapeXml(input: String): CharSequence = {
    unescapeCharsUntilSize(0, input.length(), input).unescaped
  }

  def unescapeXml(input: CharSequence): CharSequence = {
    input match {
      case inputString: String => unescapeCharsUntilSize(0, inputString.length(), inputString).unescaped
      // Chunked input is not decoded here; the returned sequence decodes through the reader as it
      // is read.
      case inputBufferedCharSequence: BufferedCharSequence =>
        val reader = UnescapedXmlBufferedCharSequenceReader(inputBufferedCharSequence)
        ReaderBasedBufferedCharSequence(reader)
      case plain =>
        val source = plain.toString
        unescapeCharsUntilSize(0, source.length(), source).unescaped
    }
  }

  /**
   * length counts decoded units, not source chars: an entity or a surrogate pair counts as one.
   * The returned index is the last source position consumed. Example: "a&lt;b" with offset 0 and
   * length 2 gives "a<" and index 4.
   */
  def unescapeCharsUntilSize(offset: Int, length: Int, source: CharSequence): UnescapeChars = {
    var charsCounter = 0
    var index = offset
    val builder = new StringBuilder()
    // Each pass decodes one unit. Input that ends before length units throws at charAt and returns
    // early: "a&lt;b" with length 10 yields "a<b" and index 5.
    while (charsCounter < length) {
      try {
        val charAt = source.charAt(index)
        if (charAt == '&') {
          val consumed = unescapeEntity(source, index, builder)
          // 0 means no entity matched, so the '&' is kept literally and scanning resumes at the
          // next char.
          if (consumed != 0) {
            index += consumed
          } else {
            builder.append(charAt)
            index += 1
            if (Character.isHighSurrogate(charAt)) {
              val char2 = source.charAt(index)
              if (Character.isLowSurrogate(char2)) {
                builder.append(char2)
                index += 1
              }
            }
          }
        } else {
          builder.append(charAt)
          index += 1
          // A high surrogate followed by its low surrogate is copied as one unit. A high surrogate
          // at the end of input is still appended before the lookahead throws.
          if (Character.isHighSurrogate(charAt)) {
            val char2 = source.charAt(index)
            if (Character.isLowSurrogate(char2)) {
              builder.append(char2)
              index += 1
            }
          }
        }
        charsCounter += 1
      } catch {
        case _: IndexOutOfBoundsException =>
          // Returns the partial result. With an offset past the end, this is the empty string and
          // index offset - 1.
          return UnescapeChars(index - 1, builder.toString())
      }
    }
    UnescapeChars(index - 1, builder.toString())
  }

  private def unescapeEntity(source: CharSequence, index: Int, builder: StringBuilder): Int = {
    var consumed = tryToUnescapeBasicEntity(source, index, builder)
    if (consumed == 0) {
      consumed = tryToUnescapeNumericEntity(source, index, builder)
    }
    consumed
  }

  private def tryToUnescapeBasicEntity(source: CharSequence, index: Int, builder: StringBuilder) = {
    var consumed = 0
    try {
      val chars = new Array[Char](5)
      // The three chars after '&' are read first, so &lt; and &gt; match even at the very end of
      // input. Longer names read further only when needed, and a read past the end yields 0.
      chars(0) = source.charAt(index + 1)
      chars(1) = source.charAt(index + 2)
      chars(2) = source.charAt(index + 3)
      if (chars(0) == 'l' && chars(1) == 't' && chars(2) == ';') {
        builder.append("<")
        consumed = 4
      }
      else if (chars(0) == 'g' && chars(1) == 't' && chars(2) == ';') {
        builder.append(">")
        consumed = 4
      }
      else {
        chars(3) = source.charAt(index + 4)
        if (chars(0) == 'a' && chars(1) == 'm' && chars(2) == 'p' && chars(3) == ';') {
          builder.append("&")
          consumed = 5
        }
        else {
          chars(4) = source.charAt(index + 5)
          if (chars(0) == 'a' && chars(1) == 'p' && chars(2) == 'o' && chars(3) == 's' && chars(4) == ';') {
            builder.append("'")
            consumed = 6
          }
          else if (chars(0) == 'q' && chars(1) == 'u' && chars(2) == 'o' && chars(3) == 't' && chars(4) == ';') {
            builder.append("\"")
            consumed = 6
          }
        }
      }
    } catch {
      case _: IndexOutOfBoundsException => 0
    }
    consumed
  }

  private def tryToUnescapeNumericEntity(source: CharSequence, index: Int, builder: StringBuilder) = {
    var consumed = 0
    try {
      if (source.charAt(index + 1) == '#') {
        var start = index + 2
        var isHex = false
        // A "&#" at the very end of input throws here, leaving consumed at 0.
        val firstChar = source.charAt(start)
        if (firstChar == 'x' || firstChar == 'X') {
          start += 1
          isHex = true
        }
        var end = start
        val entityBuffer = new StringBuilder()
        var nextChar = source.charAt(end)
        // Hex letters are accepted even for decimal entities. Integer.parseInt then rejects them,
        // and an overflowing value or one above U+10FFFF is rejected the same way, so the entity is
        // left literal.
        while (nextChar >= '0' && nextChar <= '9' || nextChar >= 'a' && nextChar <= 'f' || nextChar >= 'A' && nextChar <= 'F') {
          entityBuffer.append(nextChar)
          end += 1
          nextChar = source.charAt(end)
        }
        // An empty digit run, as in "&#;" or "&#x;", is not treated as an entity.
        if (entityBuffer.nonEmpty) {
          val semiColon = source.charAt(end)
          if (semiColon == ';') {
            var entityValue = 0
            try {
              if (isHex) {
                entityValue = Integer.parseInt(entityBuffer.toString(), 16)
              }
              else {
                entityValue = Integer.parseInt(entityBuffer.toString())
              }
              // Code points above U+FFFF become a surrogate pair. For example, &#x1F600; appends
              // two chars, yet the caller counts it as one unit.
              if (entityValue > 0xFFFF) {
                val chars = Character.toChars(entityValue)
                builder.append(chars(0))
                builder.append(chars(1))
              } else {
                builder.append(entityValue.toChar)
              }
              //We add 2 to take into account both characters that open the entity '&#', the number of digits that the entity has, one for the ending ';'.
              //End already points to that character position since we had to traverse it to know where the entity ended.
              consumed = 2 + end - start + (if (isHex) 1 else 0) + 1
            } catch {
              case _: IllegalArgumentException =>
                consumed = 0
            }
          }
        }
      }
    } catch {
      // Input that ends inside the digit run or before ';' lands here, so the entity stays
      // literal.
      case _: IndexOutOfBoundsException => 0
    }
    consumed
  }

}
