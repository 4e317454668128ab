/*
 * Builds the root value of an indexed JSON document from its first token. The token's type picks
 * the wrapper. Container roots also get the location caches and the span of their children; scalar
 * roots get only the token and the reader.
 */
package org.mule.weave.v2.module.core.json.reader.indexed

import org.mule.weave.v2.model.values.Value
import org.mule.weave.v2.module.xml.reader.{LocationCaches, TokenArray}
import org.mule.weave.v2.module.reader.SourceReader

object JsonRootValue {

  implicit def apply(tokens: TokenArray, locationCaches: LocationCaches, input: SourceReader, inputName: String): Value[_] = {
    val token: Array[Long] = tokens(0)
    val tokenType: Int = JsonTokenHelper.getTokenType(token)
    // Cache level 1 holds the root's children, so a level of size 3 gives last index 2. With no
    // such level the value is -1.
    val lastLcIndex = if (locationCaches.size > 1) {
      val childrenLC = locationCaches(1)
      childrenLC.size - 1
    } else {
      -1
    }
    // Containers start at token index 0 and cache index 0.
    tokenType match {
      case JsonTokenType.ObjectStart => new JsonObject(0, 0, lastLcIndex, tokens, locationCaches, input, inputName, token)
      case JsonTokenType.ArrayStart => new JsonArray(0, 0, lastLcIndex, tokens, locationCaches, input, inputName, token)
      case JsonTokenType.String => new JsonString(token, input)
      case JsonTokenType.Number => new JsonNumber(token, input)
      case JsonTokenType.True => new JsonBoolean(true)
      case JsonTokenType.False => new JsonBoolean(false)
      case JsonTokenType.Null => new JsonNull(token)
    }
  }
}
