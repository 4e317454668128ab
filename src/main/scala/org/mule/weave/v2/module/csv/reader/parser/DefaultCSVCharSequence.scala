/*
 * A CSV cell held as a ready string with an empty location, so length comes straight from that
 * string.
 */
package org.mule.weave.v2.module.csv.reader.parser

import org.mule.weave.v2.model.capabilities.EmptyLocationCapable

case class DefaultCSVCharSequence(value: String) extends CSVCharSequence with EmptyLocationCapable {
  override def toString(): String = value

  override def length(): Int = value.length()
}
