package org.mule.weave.v2.module.core.json.reader.indexed

import org.mule.weave.v2.exception.ReaderException
import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.model.capabilities.EmptyLocationCapable
import org.mule.weave.v2.model.values.{BooleanValue, Value}
import org.mule.weave.v2.module.reader.SourceReader
import org.mule.weave.v2.module.xml.reader.{LocationCaches, TokenArray}
import org.mule.weave.v2.parser.location.Location

/**
 * A value of an indexed JSON parse.
 */
trait JsonValue

object JsonValue {

  /**
   * The value of token tokenIndex. A container finds its children from its location cache entry,
   * optionalLcEntry; without one it is empty.
   */
  def apply(tokenIndex: Long, tokens: TokenArray, locationCaches: LocationCaches, input: SourceReader,
            optionalLcEntry: Option[Long], inputName: String): Value[_] = {
    val token = tokens(tokenIndex)
    lazy val (first, last) = optionalLcEntry.map(locationCaches.getFirstAndLastChildren(_, JsonTokenHelper.getDepth(token))).getOrElse((-1L, -1L))
    JsonTokenHelper.getTokenType(token) match {
      case JsonTokenType.ObjectStart => new JsonObject(tokenIndex, first, last, tokens, locationCaches, input, inputName, token)
      case JsonTokenType.ArrayStart => new JsonArray(tokenIndex, first, last, tokens, locationCaches, input, inputName, token)
      case JsonTokenType.String => new JsonString(token, input)
      case JsonTokenType.Number => new JsonNumber(token, input)
      case JsonTokenType.True => new JsonBoolean(true)
      case JsonTokenType.False => new JsonBoolean(false)
      case JsonTokenType.Null => new JsonNull(token)
    }
  }
}

/**
 * A value whose text is read from the input, at an offset and length, when it is evaluated.
 */
trait JsonStreamPointerValue extends JsonValue {
  def sourceReader: SourceReader

  def getOffset(): Long

  def getLength(): Long
}

class JsonBoolean(value: Boolean) extends JsonValue with BooleanValue with EmptyLocationCapable {
  override def evaluate(implicit ctx: EvaluationContext): Boolean = value
}

class JsonNumberFormatException(val number: String, val location: Location) extends Exception with ReaderException {
  override def message: String = s"Unable to parse `$number` as a number at ${location.locationString}"
}
