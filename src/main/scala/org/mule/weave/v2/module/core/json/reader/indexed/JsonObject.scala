/*
 * Presents a JSON object token of the indexed reader as an object value. Its fields come from a
 * JsonObjectSeq that reads the shared token array and location caches between two cache indexes.
 * Its location is rebuilt from the start token's offset.
 */
package org.mule.weave.v2.module.core.json.reader.indexed

import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.model.capabilities.LocationCapable
import org.mule.weave.v2.model.structure.ObjectSeq
import org.mule.weave.v2.model.values.AlreadyMaterializedObjectValue
import org.mule.weave.v2.module.xml.reader.{LocationCaches, TokenArray}
import org.mule.weave.v2.module.reader.{ReaderLocation, SourceReader}
import org.mule.weave.v2.parser.location.Location

class JsonObject(startTokenIndex: Long, firstLcIndex: Long, lastLcIndex: Long, tokens: TokenArray, locationCaches: LocationCaches,
                 input: SourceReader, inputName: String, startToken: Array[Long])
  extends JsonValue with AlreadyMaterializedObjectValue with LocationCapable {

  /**
   * A firstLcIndex of -1 marks an object with no entries, so the shared empty sequence is used and
   * no JsonObjectSeq is built.
   */
  private val objectVal = if (firstLcIndex == -1) {
    ObjectSeq.empty
  } else {
    new JsonObjectSeq(startTokenIndex, firstLcIndex, lastLcIndex, tokens, locationCaches, input, inputName)
  }

  /**
   * Returns the same sequence each time, since it was built when the object was created.
   */
  override def evaluate(implicit ctx: EvaluationContext): T = objectVal

  /**
   * The location in the input where this object starts
   */
  override def location(): Location = {
    // Computed on every call from the start token, not cached.
    val offset = JsonTokenHelper.getOffset(startToken)
    new JsonLocation(inputName, ReaderLocation(offset, input))
  }
}
