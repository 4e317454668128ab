/*
 * Wraps a parsed CSV record as an already materialized object whose fields are the record's
 * entries.
 */
package org.mule.weave.v2.module.csv.reader

import org.mule.weave.v2.model.values.AlreadyMaterializedObjectValue
import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.module.csv.reader.parser.CSVRecord
import org.mule.weave.v2.parser.location.{Location, UnknownLocation}

class CSVObjectValue(csv: CSVRecord) extends AlreadyMaterializedObjectValue {

  override def evaluate(implicit ctx: EvaluationContext): T = {
    new CSVObjectSeq(csv, csv.entries)
  }

  override def location(): Location = {
    // An empty record has no first entry, so its location is unknown.
    if(csv.entries.length > 0){
      csv.entries.head.location()
    } else{
      UnknownLocation
    }
  }
}
