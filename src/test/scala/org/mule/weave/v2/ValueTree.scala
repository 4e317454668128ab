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

/**
 * A text longer than the source reader's fixed size, read through the JSON reader's indexed path,
 * so that it comes back as a BufferedCharSequence.
 */
object BufferedText {
  def apply(jsonEscapedText: String)(implicit ctx: EvaluationContext): org.mule.weave.v2.model.structure.BufferedCharSequence = {
    val input = new java.io.ByteArrayInputStream(("[\"" + jsonEscapedText + "\"]").getBytes("UTF-8"))
    val array = org.mule.weave.v2.module.core.json.reader.JsonReader(input, "UTF-8", forceIndexed = true).read("in").evaluate.asInstanceOf[ArraySeq]
    array(0).get.evaluate.asInstanceOf[org.mule.weave.v2.model.structure.BufferedCharSequence]
  }
}
