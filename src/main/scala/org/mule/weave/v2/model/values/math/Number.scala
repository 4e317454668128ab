package org.mule.weave.v2.model.values.math

import org.mule.weave.v2.core.exception.InvalidNumberExpressionException
import org.mule.weave.v2.parser.location.Location

/**
 * The number of the model, over a spire number that keeps integers and decimals exact.
 */
case class Number(value: spire.math.Number) {

  def floor: Number = Number(value.floor)

  def isWhole(): Boolean = value.isWhole

  override def toString: String = value.toBigDecimal.bigDecimal.stripTrailingZeros().toPlainString
}

object Number {
  def apply(location: Location, text: String): Number = {
    try {
      Number(spire.math.Number(text))
    } catch {
      case _: NumberFormatException => throw new InvalidNumberExpressionException(location, text)
    }
  }
}
