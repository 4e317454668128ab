/*
 * Presents one parsed CSV row as an eager, indexed object whose values are the row's cells as
 * strings. A position with a header uses that header as its key; any other position gets a key
 * built from CSVParser.label_prefix plus its column index. Name lookups go through a lazily built
 * map from header name to column positions. When the row and header counts differ, that map adds
 * the generated labels to the given header index.
 */
package org.mule.weave.v2.module.csv.reader.parser

import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.model.structure.AlreadyMaterializedObjectSeq
import org.mule.weave.v2.model.structure.EagerObjectSeq
import org.mule.weave.v2.model.structure.IndexedObjectSeq
import org.mule.weave.v2.model.structure.KeyValuePair
import org.mule.weave.v2.model.structure.ObjectSeq
import org.mule.weave.v2.model.structure.QualifiedName
import org.mule.weave.v2.module.core.csv.reader.parser.CSVParser
import org.mule.weave.v2.model.values.KeyValue
import org.mule.weave.v2.model.values.StringValue
import org.mule.weave.v2.model.values.Value

import scala.collection.mutable
import scala.collection.mutable.ArrayBuffer

class CSVObjectSeq(val entries: Array[_ <: CSVCharSequence], val headers: Array[KeyValue], headerIndex: mutable.Map[String, ArrayBuffer[Int]]) extends EagerObjectSeq with IndexedObjectSeq with AlreadyMaterializedObjectSeq {

  /**
   * Out-of-range indexes return null instead of throwing. The pair's StringValue gets both the
   * cell's text and the cell itself.
   */
  override def apply(index: Long)(implicit ctx: EvaluationContext): KeyValuePair = {
    if (index < 0 || index >= this.size) {
      null
    } else {
      val value = entries(index.toInt)
      new KeyValuePair(labels(index.toInt), StringValue(value.toString, value), true)
    }
  }

  /**
   * Returns every cell whose header matches the name, following the order of positions in the
   * index and skipping positions past the end of this row. An unknown name gives None.
   */
  override def allKeyValuesOf(key: Value[QualifiedName])(implicit ctx: EvaluationContext): Option[ObjectSeq] = {
    val qualifiedName = key.evaluate
    val optionIndexes = _headersWithIndex.get(qualifiedName.name)
    optionIndexes match {
      case Some(indexes) => {
        val keyValuePairs = indexes.flatMap {
          entry =>
            if (entries.length > entry) {
              val value = entries(entry)
              Some(new KeyValuePair(key, StringValue(value.toString, value), true))
            } else {
              None
            }
        }
        Some(ObjectSeq(keyValuePairs))
      }
      case None => None
    }
  }

  override def size()(implicit ctx: EvaluationContext): Long = entries.length

  override def isEmpty()(implicit ctx: EvaluationContext): Boolean = entries.isEmpty

  /**
   * Uses only the first position mapped to the name. It returns null when the name is unknown or
   * when that position lies beyond this row.
   */
  override def keyValueOfWithIndex(key: Value[QualifiedName])(implicit ctx: EvaluationContext): IndexedSelection[KeyValuePair] = {
    val qualifiedName = key.evaluate
    _headersWithIndex.get(qualifiedName.name) match {
      case Some(x) =>
        val index: Int = x.head
        if (entries.length > index) {
          val value = entries(index)
          new IndexedSelection[KeyValuePair](index, new KeyValuePair(key, StringValue(value.toString, value), true))
        } else {
          null
        }
      case None => null
    }
  }

  /**
   * Same lookup as keyValueOfWithIndex, but it returns just the cell value together with its
   * column index.
   */
  override def selectValueWithIndex(key: Value[QualifiedName])(implicit ctx: EvaluationContext): IndexedSelection[Value[_]] = {
    val qualifiedName = key.evaluate
    _headersWithIndex.get(qualifiedName.name) match {
      case Some(x) =>
        val index: Int = x.head
        if (entries.length > index) {
          val value = entries(index)
          new IndexedSelection[Value[_]](index, StringValue(value.toString, value))
        } else {
          null
        }
      case None => null
    }
  }

  /**
   * With 4 entries and 3 headers, diff is 1 and labels for positions 3 and 4 are added. When there
   * are fewer entries than headers, the range is empty and only headerIndex is used. The lookups
   * above ignore any position not below entries.length.
   */
  private lazy val _headersWithIndex: mutable.Map[String, ArrayBuffer[Int]] = if (entries.length == headers.length) {
    headerIndex
  } else {
    //Entries past the headers get a generated label
    val diff = entries.length - headers.length
    headerIndex ++ (0 to diff).map { index =>
      val entryIndex = headers.length + index
      val label = s"${CSVParser.label_prefix}$entryIndex"
      (label, ArrayBuffer(entryIndex))
    }.toMap
  }

  /**
   * Uses the header at the index when one exists. For a position past the headers but inside the
   * row, such as index 2 with 2 headers and 3 entries, it builds label_prefix followed by 2. An
   * index beyond the row ends in an IndexOutOfBoundsException.
   */
  def labels(index: Int): KeyValue = {
    if (headers.length != 0) {
      try {
        headers(index)
      } catch {
        case ioe: IndexOutOfBoundsException if (entries.length > index) =>
          KeyValue(s"${CSVParser.label_prefix}${index}")
        case ioe: IndexOutOfBoundsException if (entries.length <= index) => throw ioe
      }
    } else if (entries.length > index) {
      KeyValue(s"${CSVParser.label_prefix}${index}")
    } else {
      throw new IndexOutOfBoundsException()
    }
  }
}
