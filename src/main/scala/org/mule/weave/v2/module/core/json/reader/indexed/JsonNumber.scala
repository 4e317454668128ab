/*
 * Wraps one numeric token of the indexed JSON reader as a number value, keeping only the token and
 * its source reader. The digits are read from the source and parsed on first use, then cached for
 * later calls.
 */
package org.mule.weave.v2.module.core.json.reader.indexed

import org.mule.weave.v2.core.exception.InvalidNumberExpressionException
import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.model.capabilities.EmptyLocationCapable
import org.mule.weave.v2.model.values.NumberValue
import org.mule.weave.v2.module.reader.SourceReader

class JsonNumber(token: Array[Long], val sourceReader: SourceReader) extends JsonStreamPointerValue with NumberValue with EmptyLocationCapable {

  override def evaluate(implicit ctx: EvaluationContext): T = value

  override def getOffset(): Long = JsonTokenHelper.getOffset(token)

  override def getLength(): Long = JsonTokenHelper.getValueLength(token)

  /**
   * Reads the token's bytes at its offset and length as ASCII text and parses them once. Invalid
   * text becomes a JsonNumberFormatException that carries that text and the location.
   */
  private lazy val value = {
    val number: String = sourceReader.readAsciiString(getOffset(), getLength())
    try {
      org.mule.weave.v2.model.values.math.Number(location(), number)
    } catch {
      case _: InvalidNumberExpressionException => {
        throw new JsonNumberFormatException(number, location())
      }
    }
  }

  /**
   * Forces parsing, so printing a malformed number throws instead of returning text.
   */
  override def toString(): String = s"JsonNumber(${value})"

}
