/*
 * Objects and arrays of the streaming path: their members are read from the parser's cursor as the
 * caller walks them. Before the next member is read, a nested container left unread is read to
 * its end, so that the cursor is past it.
 */
package org.mule.weave.v2.module.json.reader.memory

import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.model.structure.{ArraySeq, IteratorBuffer, KeyValuePair, ObjectSeq}
import org.mule.weave.v2.model.values.{ArrayValue, KeyValue, ObjectValue, Value}
import org.mule.weave.v2.parser.location.{Location, LocationCapable}

/**
 * Wraps an ObjectSeq that has already been built, at the given location.
 */
class InMemoryJsonObject(objectSeq: ObjectSeq, override val location: Location) extends ObjectValue {
  override def evaluate(implicit ctx: EvaluationContext): ObjectSeq = objectSeq
}

/**
 * A container of the streaming path; drain reads what is left of it.
 */
trait StreamingJsonContainer {
  /**
   * Reads the container to its closing bracket, so that the parser's cursor ends up after it.
   */
  def drain()(implicit ctx: EvaluationContext): Unit
}

/**
 * The members of a container whose opening bracket the parser has read, up to its closing one.
 */
abstract class StreamingJsonIterator[T](parser: InMemoryJsonParser, end: Char)(implicit ctx: EvaluationContext) extends Iterator[T] {

  /**
   * first marks that no separator comes before the first member. more caches the answer of
   * hasNext, so calling it again reads no input. last is the value of the previous member, to be
   * drained before moving on.
   */
  private var first = true
  private var more: Option[Boolean] = None
  private var last: Value[_] = _

  protected def readNext(): (T, Value[_])

  /**
   * Trace for [1,2]. On the first call, '1' is not ']', so the answer is true. After the first
   * next, ws(',') finds a comma. After the second, no comma follows, so ']' is required, the
   * cursor moves past it, and the answer stays false.
   */
  override def hasNext: Boolean = {
    if (more.isEmpty) {
      last match {
        case container: StreamingJsonContainer => container.drain()
        case _ =>
      }
      parser.ws()
      // Before the first member, the test is whether the end bracket comes next. After it, the
      // test is the result of ws(',').
      val hasItem = if (first) parser.currentChar != end else parser.ws(',')
      first = false
      if (!hasItem) {
        // A missing end bracket where no member follows is a parse failure.
        if (parser.currentChar != end) parser.fail(s"'$end'")
        parser.advance()
      }
      more = Some(hasItem)
    }
    more.get
  }

  override def next(): T = {
    if (!hasNext) throw new NoSuchElementException()
    // Clearing more makes the next hasNext read the separator.
    more = None
    val (item, value) = readNext()
    last = value
    item
  }
}

class StreamingJsonValueIterator(parser: InMemoryJsonParser)(implicit ctx: EvaluationContext) extends StreamingJsonIterator[Value[_]](parser, ']') {
  override protected def readNext(): (Value[_], Value[_]) = {
    val value = parser.retrieveNextStreamingValue()
    (value, value)
  }
}

object StreamingJsonValueIterator {
  def apply(parser: InMemoryJsonParser)(implicit ctx: EvaluationContext): StreamingJsonValueIterator = new StreamingJsonValueIterator(parser)
}

class LazyJsonKeyValuePairIterator(parser: InMemoryJsonParser)(implicit ctx: EvaluationContext) extends StreamingJsonIterator[KeyValuePair](parser, '}') {
  override protected def readNext(): (KeyValuePair, Value[_]) = {
    val key = KeyValue(parser.readKey())
    val value = parser.retrieveNextStreamingValue()
    (KeyValuePair(key, value), value)
  }
}

class StreamingJsonArrayValue(values: Iterator[Value[_]], locationCapable: LocationCapable) extends ArrayValue with StreamingJsonContainer {
  private val seq = ArraySeq(values, materialized = false)

  override def evaluate(implicit ctx: EvaluationContext): ArraySeq = seq

  /**
   * Asking for the size walks the rest of the value iterator, which reads the array to its end.
   */
  override def drain()(implicit ctx: EvaluationContext): Unit = seq.size()

  override def location(): Location = locationCapable.location()
}

object StreamingJsonArrayValue {
  def apply(values: Iterator[Value[_]], locationCapable: LocationCapable): StreamingJsonArrayValue = new StreamingJsonArrayValue(values, locationCapable)
}

class LazyJsonObjectValue(pairs: Iterator[KeyValuePair], locationCapable: LocationCapable) extends ObjectValue with StreamingJsonContainer {
  private val seq = new ObjectSeq {
    private val buffer = new IteratorBuffer(pairs)

    // An index past the end gives null, not an exception.
    override def apply(index: Long)(implicit ctx: EvaluationContext): KeyValuePair = if (buffer.isDefinedAt(index)) buffer(index) else null

    // Asking for the buffer's size pulls every remaining pair, which is what drain relies on.
    override def size()(implicit ctx: EvaluationContext): Long = buffer.size

    override def toIterator()(implicit ctx: EvaluationContext): Iterator[KeyValuePair] = buffer.iterator
  }

  override def evaluate(implicit ctx: EvaluationContext): ObjectSeq = seq

  override def drain()(implicit ctx: EvaluationContext): Unit = seq.size()

  override def location(): Location = locationCapable.location()
}

object LazyJsonObjectValue {
  def apply(pairs: Iterator[KeyValuePair], locationCapable: LocationCapable): LazyJsonObjectValue = new LazyJsonObjectValue(pairs, locationCapable)
}
