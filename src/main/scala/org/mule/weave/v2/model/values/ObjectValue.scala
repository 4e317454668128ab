/*
 * Object values report ObjectType. The factory wraps an ObjectSeq, returns it on every evaluation,
 * and gives values whose location is UnknownLocation.
 */
package org.mule.weave.v2.model.values

import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.model.capabilities.EmptyLocationCapable
import org.mule.weave.v2.model.structure.ObjectSeq
import org.mule.weave.v2.model.types.{ObjectType, Type}

trait ObjectValue extends Value[ObjectSeq] {
  type T = ObjectSeq

  override def valueType(implicit ctx: EvaluationContext): Type = ObjectType
}

trait AlreadyMaterializedObjectValue extends ObjectValue

object ObjectValue {
  def apply(seq: ObjectSeq): ObjectValue = new ObjectValue with EmptyLocationCapable {
    override def evaluate(implicit ctx: EvaluationContext): ObjectSeq = seq
  }
}
