/*
 * Exposes an indexed CSV entry as an indexed location keyed by its position.
 */
package org.mule.weave.v2.module.csv.reader

import org.mule.weave.v2.module.csv.reader.parser.IndexedCSVEntry
import org.mule.weave.v2.parser.location.IndexedLocation

class CSVLocation(csvEntry: IndexedCSVEntry) extends IndexedLocation {
  override def locationString: String = {
    // Value first, then position, as in "abc : 42".
    s"${csvEntry.value} : ${csvEntry.position}"
  }

  override def index: Long = csvEntry.position
}
