package org.mule.weave.v2.model.values

import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.model.capabilities.LocationCapable
import org.mule.weave.v2.model.structure.schema.Schema
import org.mule.weave.v2.model.types.Type

/**
 * A value of the model: evaluating it gives its content, and its type tells which kind it is.
 */
trait Value[+T] extends LocationCapable {

  def evaluate(implicit ctx: EvaluationContext): T

  def valueType(implicit ctx: EvaluationContext): Type

  def materialize(implicit ctx: EvaluationContext): Value[_] = this

  def schema(implicit ctx: EvaluationContext): Option[Schema] = None
}
