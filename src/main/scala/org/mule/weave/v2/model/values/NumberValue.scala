/*
 * Number values report NumberType. The factories wrap a model Number, or first convert a spire
 * Number into one, and ask the given capability for the location each time it is needed.
 */
package org.mule.weave.v2.model.values

import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.model.capabilities.UnknownLocationCapable
import org.mule.weave.v2.model.types.{NumberType, Type}
import org.mule.weave.v2.parser.location.{Location, LocationCapable}

trait NumberValue extends Value[math.Number] {
  type T = math.Number

  override def valueType(implicit ctx: EvaluationContext): Type = NumberType
}

object NumberValue {
  /**
   * Without a capability, the value's location is UnknownLocation.
   */
  def apply(value: math.Number, locationCapable: LocationCapable = UnknownLocationCapable): NumberValue = new NumberValue {
    override def evaluate(implicit ctx: EvaluationContext): math.Number = value

    override def location(): Location = locationCapable.location()
  }

  def apply(value: spire.math.Number, locationCapable: LocationCapable): NumberValue = apply(math.Number(value), locationCapable)
}
