/*
 * Builds a one-argument function that evaluates a number and wraps its floor in a new NumberValue;
 * FloorFunctionValue.value exposes it as the only overload.
 */
package org.mule.weave.v2.module.core.functions.math

import org.mule.weave.v2.model.types.NumberType
import org.mule.weave.v2.model.values.NumberValue
import org.mule.weave.v2.module.core.functions.UnaryFunctionValue

object FloorNumberFunctionValue extends UnaryFunctionValue {
  override val R = NumberType

  override def evaluate(v: R.V)(implicit executionContext: org.mule.weave.v2.model.EvaluationContext): org.mule.weave.v2.model.values.Value[_] = {
    val number = v.evaluate
    // Floor rounds down, so 2.7 becomes 2.
    NumberValue(number.floor)
  }
}

object FloorFunctionValue {
  val value = Seq(FloorNumberFunctionValue)
}
