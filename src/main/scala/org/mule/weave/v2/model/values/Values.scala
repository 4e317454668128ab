/*
 * Values for booleans, null, keys and binary streams, each tied to its own Type; every value
 * defined here answers UnknownLocation. BooleanValue keeps one shared instance each for true and
 * false, and NullValue is a single object that evaluates to null.
 */
package org.mule.weave.v2.model.values

import java.io.InputStream

import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.model.capabilities.EmptyLocationCapable
import org.mule.weave.v2.model.structure.QualifiedName
import org.mule.weave.v2.model.structure.schema.Schema
import org.mule.weave.v2.model.types.{BinaryType, BooleanType, KeyType, NullType, Type}

trait BooleanValue extends Value[Boolean] {
  type T = Boolean

  override def valueType(implicit ctx: EvaluationContext): Type = BooleanType
}

object BooleanValue {
  val TRUE_BOOL: BooleanValue = BooleanValue(true)
  val FALSE_BOOL: BooleanValue = BooleanValue(false)

  def apply(value: Boolean): BooleanValue = new BooleanValue with EmptyLocationCapable {
    override def evaluate(implicit ctx: EvaluationContext): Boolean = value
  }
}

trait NullValue extends Value[Null] {
  override def valueType(implicit ctx: EvaluationContext): Type = NullType
}

object NullValue extends NullValue with EmptyLocationCapable {
  override def evaluate(implicit ctx: EvaluationContext): Null = null
}

trait KeyValue extends Value[QualifiedName] {
  type T = QualifiedName

  override def valueType(implicit ctx: EvaluationContext): Type = KeyType
}

object KeyValue {
  def apply(name: String): KeyValue = new KeyValue with EmptyLocationCapable {
    // Each evaluation builds a new QualifiedName; two of them are equal when their names are
    // equal, because QualifiedName is a case class.
    override def evaluate(implicit ctx: EvaluationContext): QualifiedName = QualifiedName(name)
  }
}

/**
 * Binary content; evaluating it gives the stream it was built with.
 */
case class BinaryValue(stream: InputStream) extends Value[InputStream] with EmptyLocationCapable {
  /**
   * The same stream object is returned every time, so reading it in one place moves its position
   * for every other user of this value.
   */
  override def evaluate(implicit ctx: EvaluationContext): InputStream = stream

  override def valueType(implicit ctx: EvaluationContext): Type = BinaryType
}

/**
 * The schema that a type carries.
 */
case class SchemaValue(schema: Schema)
