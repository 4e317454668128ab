/*
 * String values hold any CharSequence and report StringType. A StringValue asks its capability for
 * the location each time, so strings made by coercion keep the location of their source value.
 * When no capability is given, the location is unknown.
 */
package org.mule.weave.v2.model.values

import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.model.capabilities.UnknownLocationCapable
import org.mule.weave.v2.model.types.{StringType, Type}
import org.mule.weave.v2.parser.location.{Location, LocationCapable}

trait CharSequenceValue extends Value[CharSequence] {
  type T = CharSequence

  override def valueType(implicit ctx: EvaluationContext): Type = StringType
}

class StringValue(value: CharSequence, locationCapable: LocationCapable) extends CharSequenceValue {
  override def evaluate(implicit ctx: EvaluationContext): CharSequence = value

  override def location(): Location = locationCapable.location()
}

object StringValue {
  def apply(value: CharSequence, locationCapable: LocationCapable = UnknownLocationCapable): StringValue = new StringValue(value, locationCapable)
}
