/*
 * The remainder of two numbers, keeping the sign of the dividend: 7 mod 3 is 1, -7 mod 3 is -1.
 */
package org.mule.weave.v2.module.core.functions.math

import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.model.types.NumberType
import org.mule.weave.v2.model.values.{NumberValue, Value}
import org.mule.weave.v2.module.core.functions.BinaryFunctionValue

object ModuleNumberFunctionValue extends BinaryFunctionValue {
  override val L = NumberType
  override val R = NumberType

  override def evaluate(leftValue: L.V, rightValue: R.V)(implicit ctx: EvaluationContext): Value[_] = {
    val remainder = leftValue.evaluate.value.toBigDecimal.bigDecimal.remainder(rightValue.evaluate.value.toBigDecimal.bigDecimal)
    NumberValue(spire.math.Number(BigDecimal(remainder)), leftValue)
  }
}
