/*
 * Presents an indexed CSV parse as an array of records. Each record is built on demand as an
 * object over that record's fields and the parser's shared headers. Calling size parses the whole
 * body, and any index outside the record count gives None.
 */
package org.mule.weave.v2.module.core.csv.reader

import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.model.structure.ArraySeq
import org.mule.weave.v2.model.values.{ObjectValue, Value}
import org.mule.weave.v2.module.core.csv.reader.parser.IndexedCSVParser
import org.mule.weave.v2.module.csv.reader.parser.CSVObjectSeq

/**
 * The records of an indexed CSV parse.
 */
class CSVIndexedArraySeq(parser: IndexedCSVParser) extends ArraySeq {

  private def record(index: Long): Value[_] = ObjectValue(new CSVObjectSeq(parser.record(index), parser.headers, parser.headersWithIndex))

  override def apply(index: Long)(implicit ctx: EvaluationContext): Option[Value[_]] = {
    if (index >= 0 && index < size()) Some(record(index)) else None
  }

  override def size(): Long = parser.size()

  override def toIterator(): Iterator[Value[_]] = Iterator.iterate(0L)(_ + 1).takeWhile(_ < size()).map(record)

  override def materialized(): Boolean = true
}
