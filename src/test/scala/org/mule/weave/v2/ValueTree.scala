package org.mule.weave.v2

import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.model.structure.{ArraySeq, ObjectSeq}
import org.mule.weave.v2.model.values.Value

/**
 * Turns a value into plain Scala data for comparing: an object becomes a list of (key, value),
 * an array a list, a number its text.
 */
object ValueTree {
  def apply(value: Value[_])(implicit ctx: EvaluationContext): Any = value.evaluate match {
    case obj: ObjectSeq => obj.toIterator().map(pair => pair._1.evaluate.name -> apply(pair._2)).toList
    case array: ArraySeq => array.toIterator().map(apply(_)).toList
    case text: CharSequence => text.toString
    case other: Any => if (other.isInstanceOf[Boolean]) other else other.toString
    case null => null
  }
}
