/*
 * Exposes an in-memory ArraySeq as an ArrayValue tied to a source location.
 */
package org.mule.weave.v2.module.core.json.reader.memory

import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.model.structure.ArraySeq
import org.mule.weave.v2.model.values.{AlreadyMaterializedArrayValue, ArrayValue}
import org.mule.weave.v2.parser.location.Location

class InMemoryJsonArray(arraySeq: ArraySeq, override val location: Location) extends ArrayValue with AlreadyMaterializedArrayValue {

  /**
   * Returns the constructor's ArraySeq on every call, without using the evaluation context.
   */
  override def evaluate(implicit ctx: EvaluationContext): T = arraySeq
}
