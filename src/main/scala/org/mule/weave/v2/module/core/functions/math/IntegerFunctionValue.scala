/*
 * Builds a one-argument function that evaluates a number and answers with a BooleanValue from its
 * isWhole check; IntegerFunctionValue.value exposes this as the only overload, for callers to look
 * up.
 */
package org.mule.weave.v2.module.core.functions.math

import org.mule.weave.v2.model.types.NumberType
import org.mule.weave.v2.model.values.BooleanValue
import org.mule.weave.v2.module.core.functions.UnaryFunctionValue

object IntegerFunctionValue {
  val value = Seq(IntegerNumberFunctionValue)
}

object IntegerNumberFunctionValue extends UnaryFunctionValue {
  override val R = NumberType

  override def evaluate(v: R.V)(implicit ctx: org.mule.weave.v2.model.EvaluationContext): org.mule.weave.v2.model.values.Value[_] = {
    val numberValue = v.evaluate
    BooleanValue(numberValue.isWhole())
  }
}
