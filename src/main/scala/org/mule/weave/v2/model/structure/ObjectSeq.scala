package org.mule.weave.v2.model.structure

import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.model.values.Value

/**
 * The key-value pairs of an object value, in order; a key may appear more than once.
 */
trait ObjectSeq {

  def apply(index: Long)(implicit ctx: EvaluationContext): KeyValuePair

  def size()(implicit ctx: EvaluationContext): Long

  def isEmpty()(implicit ctx: EvaluationContext): Boolean = size() == 0

  def toIterator()(implicit ctx: EvaluationContext): Iterator[KeyValuePair] = {
    Iterator.iterate(0L)(_ + 1).takeWhile(_ < size()).map(index => apply(index))
  }

  /**
   * Every pair whose key has the given name, or None when there is none.
   */
  def allKeyValuesOf(key: Value[QualifiedName])(implicit ctx: EvaluationContext): Option[ObjectSeq] = {
    val name = key.evaluate.name
    val found = toIterator().filter(_._1.evaluate.name == name).toIndexedSeq
    if (found.isEmpty) None else Some(ObjectSeq(found))
  }
}

trait EagerObjectSeq extends ObjectSeq

trait AlreadyMaterializedObjectSeq extends ObjectSeq

/**
 * An object that can also tell at which index a key is found.
 */
trait IndexedObjectSeq extends ObjectSeq {

  case class IndexedSelection[T](index: Int, value: T)

  def keyValueOfWithIndex(key: Value[QualifiedName])(implicit ctx: EvaluationContext): IndexedSelection[KeyValuePair]

  def selectValueWithIndex(key: Value[QualifiedName])(implicit ctx: EvaluationContext): IndexedSelection[Value[_]]
}

object ObjectSeq {

  val empty: ObjectSeq = ObjectSeq(Seq())

  def apply(pairs: collection.Seq[KeyValuePair]): ObjectSeq = new SimpleObjectSeq(pairs.toIndexedSeq)

  def createSimpleObject(pairs: collection.Seq[KeyValuePair], eager: Boolean): ObjectSeq = apply(pairs)

  private class SimpleObjectSeq(pairs: IndexedSeq[KeyValuePair]) extends EagerObjectSeq {
    override def apply(index: Long)(implicit ctx: EvaluationContext): KeyValuePair = pairs(index.toInt)

    override def size()(implicit ctx: EvaluationContext): Long = pairs.size

    override def toIterator()(implicit ctx: EvaluationContext): Iterator[KeyValuePair] = pairs.iterator
  }
}

case class KeyValuePair(_1: Value[QualifiedName], _2: Value[_], materialized: Boolean = false)

case class QualifiedName(name: String)
