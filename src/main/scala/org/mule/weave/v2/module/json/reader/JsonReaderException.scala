/*
 * Builds the JSON reader's parse-error exception from an error location, the offending character
 * and the input name; the companion apply writes the message, and the class only carries that
 * message and its location.
 */
package org.mule.weave.v2.module.json.reader

import org.mule.weave.v2.exception.ReaderException
import org.mule.weave.v2.module.core.json.reader.indexed.JsonLocation
import org.mule.weave.v2.module.reader.ReaderInput.EOF

class JsonReaderException(val message: String, override val location: JsonLocation) extends Exception with ReaderException

object JsonReaderException {
  def apply(target: String, location: JsonLocation, errorChar: Char, inputName: String): JsonReaderException = {
    val index: Long = location.index
    val line: Int = location.line
    val col: Int = location.column
    val isEOI = errorChar == EOF
    val message =
      if (isEOI && index == 0) {
        "Unable to parse empty input"
      } else {
        val unexpected = if (!isEOI) {
          val c = if (Character.isISOControl(errorChar)) f"\\u${errorChar.toInt}%04x" else errorChar.toString
          s"character '$c'"
        } else {
          "end-of-input"
        }
        s"Unexpected $unexpected at $inputName@[$line:$col] (line:column), expected $target"
      }
    new JsonReaderException(message, location)
  }
}
