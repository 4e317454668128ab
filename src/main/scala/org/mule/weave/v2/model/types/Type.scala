/*
 * Defines the kinds of model values and how a value is coerced into one. coerce returns the value
 * unchanged when the value's type has the same base type as this kind. Otherwise it asks convert,
 * which each kind may override to accept certain source kinds; when convert returns None, coerce
 * throws UnsupportedTypeCoercionException. withSchema makes a copy of a kind that carries a schema
 * but keeps the base type, so identity checks and coercion treat the copy as the original kind.
 */
package org.mule.weave.v2.model.types

import java.io.InputStream

import org.mule.weave.v2.exception.UnsupportedTypeCoercionException
import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.model.structure.{ArraySeq, ObjectSeq, QualifiedName}
import org.mule.weave.v2.model.values.math.Number
import org.mule.weave.v2.model.values.{NumberValue, SchemaValue, StringValue, Value}

/**
 * The kind of a value. Coercion gives a value of this kind: a value of the same kind as it is, and
 * the conversions that a kind accepts; any other value fails.
 */
trait Type {
  type T
  type V = Value[T]

  def name: String

  def schema: Option[SchemaValue] = None

  def baseType: Type = this

  /**
   * Compares base types by reference, so a copy made by withSchema matches its base kind in both
   * directions.
   */
  def isInstanceOf(t: Type)(implicit ctx: EvaluationContext): Boolean = baseType eq t.baseType

  def coerce(v: Value[_])(implicit ctx: EvaluationContext): V = {
    val valueType = v.valueType
    if (valueType.isInstanceOf(this)) {
      v.asInstanceOf[V]
    } else {
      convert(v, valueType).getOrElse(throw new UnsupportedTypeCoercionException(v.location(), valueType, this))
    }
  }

  protected def convert(v: Value[_], valueType: Type)(implicit ctx: EvaluationContext): Option[V] = None

  /**
   * The copy records this kind's base rather than this, so calling withSchema on a copy yields
   * another single-level wrapper over the same base.
   */
  def withSchema(schemaValue: Option[SchemaValue]): Type = {
    val base = baseType
    new Type {
      type T = base.T

      override def name: String = base.name

      override def schema: Option[SchemaValue] = schemaValue

      override def baseType: Type = base

      override def coerce(v: Value[_])(implicit ctx: EvaluationContext): V = base.coerce(v)
    }
  }

  override def toString: String = name
}

object NullType extends Type {
  type T = Null

  override def name: String = "Null"
}

object StringType extends Type {
  type T = CharSequence

  override def name: String = "String"

  override protected def convert(v: Value[_], valueType: Type)(implicit ctx: EvaluationContext): Option[V] = {
    // Numbers and booleans become their toString text, and keys become their name. For example, a
    // Number read from "1.50" becomes "1.5", because Number's toString strips trailing zeros. The
    // result takes its location from v.
    if (valueType.isInstanceOf(NumberType) || valueType.isInstanceOf(BooleanType)) {
      Some(StringValue(v.evaluate.toString, v))
    } else if (valueType.isInstanceOf(KeyType)) {
      Some(StringValue(v.evaluate.asInstanceOf[QualifiedName].name, v))
    } else {
      None
    }
  }
}

object NumberType extends Type {
  type T = Number

  override def name: String = "Number"

  override protected def convert(v: Value[_], valueType: Type)(implicit ctx: EvaluationContext): Option[V] = {
    if (valueType.isInstanceOf(StringType)) {
      // Text that cannot be parsed throws InvalidNumberExpressionException at the source value's
      // location; it does not return None.
      Some(NumberValue(Number(v.location(), v.evaluate.toString), v))
    } else {
      None
    }
  }
}

object BooleanType extends Type {
  type T = Boolean

  override def name: String = "Boolean"
}

object ArrayType extends Type {
  type T = ArraySeq

  override def name: String = "Array"
}

object ObjectType extends Type {
  type T = ObjectSeq

  override def name: String = "Object"
}

object BinaryType extends Type {
  type T = InputStream

  override def name: String = "Binary"
}

object KeyType extends Type {
  type T = QualifiedName

  override def name: String = "Key"
}
