package org.mule.weave.v2.model.values.wrappers

import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.model.structure.schema.Schema
import org.mule.weave.v2.model.types.Type
import org.mule.weave.v2.model.values.Value
import org.mule.weave.v2.parser.location.Location
import org.mule.weave.v2.parser.module.MimeType

/**
 * A value that answers everything from another value.
 */
trait DelegateValue extends Value[Any] {

  def value(implicit ctx: EvaluationContext): Value[Any]

  override def evaluate(implicit ctx: EvaluationContext): Any = value.evaluate

  override def valueType(implicit ctx: EvaluationContext): Type = value.valueType

  override def materialize(implicit ctx: EvaluationContext): Value[_] = value.materialize

  override def schema(implicit ctx: EvaluationContext): Option[Schema] = value.schema
}

/**
 * A value made only when it is first used.
 */
class LazyValue(valueToMake: => Value[_]) extends DelegateValue {

  private lazy val made = valueToMake.asInstanceOf[Value[Any]]

  override def value(implicit ctx: EvaluationContext): Value[Any] = made

  override def location(): Location = made.location()
}

object LazyValue {
  def apply(value: => Value[_]): LazyValue = new LazyValue(value)
}

/**
 * A value that keeps the raw data it was read from, with its mime type.
 */
trait RawValueWrapper[T] {

  def rawData(): T

  def mimeType(): MimeType
}
