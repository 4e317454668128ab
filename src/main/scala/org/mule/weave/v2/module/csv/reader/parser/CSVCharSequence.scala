/*
 * A CSV cell that carries a source location, where every CharSequence method delegates to the text
 * the implementer returns from toString.
 */
package org.mule.weave.v2.module.csv.reader.parser

import org.mule.weave.v2.parser.location.LocationCapable

trait CSVCharSequence extends LocationCapable with CharSequence {
  override def charAt(index: Int): Char = toString.charAt(index)

  override def length(): Int = toString.length

  override def subSequence(start: Int, end: Int): CharSequence = toString.subSequence(start, end)

  def toString(): String
}
