/*
 * Presents a JSON array from an indexed token stream as a sequence of values built on demand. The
 * array's children occupy a contiguous range of entries, firstLcIndex to lastLcIndex inclusive, in
 * the location cache one level deeper than the array's start token. Element i maps to entry
 * firstLcIndex + i, whose token index is wrapped in a JsonValue. Both iteration and indexed lookup
 * go through elementAt, and size is read from the range.
 */
package org.mule.weave.v2.module.core.json.reader.indexed

import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.model.structure.UnBoundedArraySeq
import org.mule.weave.v2.model.values.Value
import org.mule.weave.v2.module.core.json.reader.indexed.JsonTokenHelper._
import org.mule.weave.v2.module.xml.reader.TokenHelpers._
import org.mule.weave.v2.module.xml.reader.{LocationCaches, TokenArray}
import org.mule.weave.v2.module.reader.SourceReader

class JsonArraySeq(startTokenIndex: Long,
                   firstLcIndex: Long,
                   lastLcIndex: Long,
                   tokens: TokenArray,
                   locationCaches: LocationCaches,
                   input: SourceReader,
                   inputName: String,
                   startToken: Array[Long]) extends UnBoundedArraySeq {

  /**
   * Nesting depth comes from the array's own start token, so its children sit in the cache for
   * depth + 1.
   */
  private lazy val depth = getDepth(tokens(startTokenIndex))
  private lazy val childrenLC = locationCaches(depth + 1)

  override def toIterator(): Iterator[Value[_]] = {
    new Iterator[Value[_]] {

      private var index: Long = 0
      override def next(): Value[_] = {
        val result: Value[_] = elementAt(index)
        index += 1
        result
      }

      // Compares against the cached range rather than probing tokens, so ending needs no
      // lookahead.
      override def hasNext: Boolean = calculateSize - index > 0
    }
  }

  override def apply(index: Long)(implicit ctx: EvaluationContext): Option[Value[_]] = {
    if (calculateSize - index > 0) {
      Some(elementAt(index))
    } else {
      None
    }
  }

  private def elementAt(index: Long) = {
    val lcCursor = firstLcIndex + index
    val lcEntry = childrenLC.apply(lcCursor)
    val tokenIndex = lcEntry.getTokenIndex
    val token = tokens(tokenIndex)
    val isStartToken = getTokenType(token) == JsonTokenType.ObjectStart || getTokenType(token) == JsonTokenType.ArrayStart

    // Nested objects and arrays get their cache cursor so they can later locate their own
    // children; scalars are passed None.
    if (isStartToken) {
      JsonValue(tokenIndex, tokens, locationCaches, input, optionalLcEntry = Some(lcCursor), inputName = inputName)
    } else {
      JsonValue(tokenIndex, tokens, locationCaches, input, optionalLcEntry = None, inputName = inputName)
    }
  }

  override def size(): Long = {
    calculateSize
  }

  private def calculateSize(): Long = {
    // The range is inclusive: firstLcIndex 4 and lastLcIndex 6 give 6 + 1 - 4 = 3 elements.
    lastLcIndex + 1 - firstLcIndex
  }

  override def materialized(): Boolean = true
}

object JsonArraySeq {
  def apply(startTokenIndex: Long,
            firstLcIndex: Long,
            lastLcIndex: Long,
            tokens: TokenArray,
            locationCaches: LocationCaches,
            input: SourceReader,
            inputName: String,
            startToken: Array[Long]): JsonArraySeq = new JsonArraySeq(startTokenIndex, firstLcIndex, lastLcIndex, tokens, locationCaches, input, inputName, startToken)
}
