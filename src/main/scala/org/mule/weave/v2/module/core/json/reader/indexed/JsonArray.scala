/*
 * Exposes a JSON array from the token tape as an already materialized array value. Its elements
 * are reached through a range of location cache entries, and its source location comes from the
 * offset in its start token.
 */
package org.mule.weave.v2.module.core.json.reader.indexed

import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.model.capabilities.LocationCapable
import org.mule.weave.v2.model.structure.ArraySeq
import org.mule.weave.v2.model.values.AlreadyMaterializedArrayValue
import org.mule.weave.v2.module.xml.reader.{LocationCaches, TokenArray}
import org.mule.weave.v2.module.reader.{ReaderLocation, SourceReader}
import org.mule.weave.v2.parser.location.Location

class JsonArray(startTokenIndex: Long,
                firstLcIndex: Long,
                lastLcIndex: Long,
                tokens: TokenArray,
                locationCaches: LocationCaches,
                input: SourceReader,
                inputName: String,
                startToken: Array[Long]) extends JsonValue with AlreadyMaterializedArrayValue with LocationCapable {

  val array: ArraySeq = {
    // A first cache index of -1 marks an array with no elements.
    if (firstLcIndex == -1) {
      ArraySeq.empty()
    } else {
      // Built once at construction, so evaluate always returns this same sequence.
      JsonArraySeq(startTokenIndex, firstLcIndex, lastLcIndex, tokens, locationCaches, input, inputName, startToken)
    }
  }

  override def evaluate(implicit ctx: EvaluationContext): ArraySeq = array

  override def location(): Location = {
    val offset = JsonTokenHelper.getOffset(startToken)
    new JsonLocation(inputName, ReaderLocation(offset, input))
  }
}
