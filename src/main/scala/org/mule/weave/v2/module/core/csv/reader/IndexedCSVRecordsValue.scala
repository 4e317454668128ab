/*
 * Exposes an indexing CSV parser as an already materialized array value. Its CSVIndexedArraySeq is
 * built once, at construction, and every evaluation returns that same sequence, with an empty
 * location.
 */
package org.mule.weave.v2.module.core.csv.reader

import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.model.capabilities.EmptyLocationCapable
import org.mule.weave.v2.model.values.AlreadyMaterializedArrayValue
import org.mule.weave.v2.module.core.csv.reader.parser.IndexedCSVParser

class IndexedCSVRecordsValue(indexedParser: IndexedCSVParser) extends AlreadyMaterializedArrayValue with EmptyLocationCapable {
  val value: CSVIndexedArraySeq = new CSVIndexedArraySeq(indexedParser)

  override def evaluate(implicit ctx: EvaluationContext): T = {
    value
  }
}
