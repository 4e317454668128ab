/*
 * Adapts an indexed CSV character sequence into a location: both the index and the text of the
 * location come from the entry's position.
 */
package org.mule.weave.v2.module.core.csv.reader

import org.mule.weave.v2.module.csv.reader.parser.IndexedCSVCharSequence
import org.mule.weave.v2.parser.location.IndexedLocation

class CSVLocation(csvEntry: IndexedCSVCharSequence) extends IndexedLocation {

  override def locationString: String = csvEntry.toString() + " : " + csvEntry.position

  override def index: Long = csvEntry.position
}
