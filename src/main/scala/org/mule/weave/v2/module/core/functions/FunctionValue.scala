package org.mule.weave.v2.module.core.functions

import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.model.types.Type
import org.mule.weave.v2.model.values.Value

/**
 * A function of one argument of type R.
 */
trait UnaryFunctionValue {
  val R: Type

  def evaluate(v: R.V)(implicit ctx: EvaluationContext): Value[_]
}

/**
 * A function of two arguments, of types L and R.
 */
trait BinaryFunctionValue {
  val L: Type
  val R: Type

  def evaluate(leftValue: L.V, rightValue: R.V)(implicit ctx: EvaluationContext): Value[_]
}
