/*
 * Exposes an indexed CSV parser's records as an already materialized array value, backed by one
 * sequence built from that parser.
 */
package org.mule.weave.v2.module.csv.reader

import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.model.capabilities.EmptyLocationCapable
import org.mule.weave.v2.model.values.AlreadyMaterializedArrayValue
import org.mule.weave.v2.module.core.csv.reader.CSVIndexedArraySeq
import org.mule.weave.v2.module.core.csv.reader.parser.IndexedCSVParser

class IndexedCSVRecordsValue(indexedParser: IndexedCSVParser) extends AlreadyMaterializedArrayValue with EmptyLocationCapable{
  val value = new CSVIndexedArraySeq(indexedParser)
  /**
   * Ignores the context and returns the sequence built at construction, so repeated evaluations
   * share one instance.
   */
  override def evaluate(implicit ctx: EvaluationContext): T = value
}
