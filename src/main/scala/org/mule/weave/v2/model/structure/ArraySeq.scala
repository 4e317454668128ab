package org.mule.weave.v2.model.structure

import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.model.values.Value

import scala.collection.mutable.ArrayBuffer

/**
 * The elements of an array value.
 */
trait ArraySeq {

  def apply(index: Long)(implicit ctx: EvaluationContext): Option[Value[_]]

  def size(): Long

  def toIterator(): Iterator[Value[_]]

  def materialized(): Boolean
}

/**
 * An array whose elements are found from an index rather than held in a collection.
 */
trait UnBoundedArraySeq extends ArraySeq

object ArraySeq {

  def apply(values: collection.Seq[Value[_]], eager: Boolean = false): ArraySeq = new IndexedArraySeq(values.toIndexedSeq, eager)

  /**
   * The iterator is read once, as far as the caller needs, and what it gave is remembered.
   */
  def apply(values: Iterator[Value[_]], materialized: Boolean): ArraySeq = new IteratorArraySeq(values, materialized)

  def empty(): ArraySeq = apply(Seq(), eager = true)

  private class IndexedArraySeq(values: IndexedSeq[Value[_]], eager: Boolean) extends ArraySeq {
    override def apply(index: Long)(implicit ctx: EvaluationContext): Option[Value[_]] = values.lift(index.toInt)

    override def size(): Long = values.size

    override def toIterator(): Iterator[Value[_]] = values.iterator

    override def materialized(): Boolean = eager
  }

  private class IteratorArraySeq(values: Iterator[Value[_]], isMaterialized: Boolean) extends ArraySeq {
    private val buffer = new IteratorBuffer(values)

    override def apply(index: Long)(implicit ctx: EvaluationContext): Option[Value[_]] = {
      if (buffer.isDefinedAt(index)) Some(buffer(index)) else None
    }

    override def size(): Long = buffer.size

    override def toIterator(): Iterator[Value[_]] = buffer.iterator

    override def materialized(): Boolean = isMaterialized
  }
}

/**
 * Keeps what an iterator gave, so that it can be read again; the iterator is read only as far as
 * asked.
 */
class IteratorBuffer[T](values: Iterator[T]) {
  private val read = ArrayBuffer[T]()

  def isDefinedAt(index: Long): Boolean = {
    while (read.size <= index && values.hasNext) {
      read += values.next()
    }
    index >= 0 && read.size > index
  }

  def apply(index: Long): T = read(index.toInt)

  def size: Long = {
    isDefinedAt(Long.MaxValue)
    read.size
  }

  def iterator: Iterator[T] = Iterator.from(0).takeWhile(index => isDefinedAt(index)).map(index => read(index))
}
