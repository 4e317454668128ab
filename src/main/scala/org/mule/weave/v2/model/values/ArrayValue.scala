/*
 * Array values report ArrayType. The factory wraps an existing ArraySeq, returns that same
 * sequence on every evaluation and asks the given capability for its location each time.
 */
package org.mule.weave.v2.model.values

import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.model.structure.ArraySeq
import org.mule.weave.v2.model.types.{ArrayType, Type}
import org.mule.weave.v2.parser.location.{Location, LocationCapable}

trait ArrayValue extends Value[ArraySeq] {
  type T = ArraySeq

  override def valueType(implicit ctx: EvaluationContext): Type = ArrayType
}

trait AlreadyMaterializedArrayValue extends ArrayValue

object ArrayValue {
  def apply(seq: ArraySeq, locationCapable: LocationCapable): ArrayValue = new ArrayValue {
    override def evaluate(implicit ctx: EvaluationContext): ArraySeq = seq

    override def location(): Location = locationCapable.location()
  }
}
