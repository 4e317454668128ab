/*
 * Describes where something is in a source: a location prints as its locationString, an indexed
 * one also gives an offset, and capable objects return their location.
 */
package org.mule.weave.v2.parser.location

trait Location {
  def locationString: String

  override def toString: String = locationString
}

trait IndexedLocation extends Location {
  def index: Long
}

object UnknownLocation extends Location {
  override def locationString: String = "Unknown location"
}

case class SimpleLocation(name: String) extends Location {
  override def locationString: String = name
}

trait LocationCapable {
  def location(): Location
}

case class DefaultLocationCapable(value: Location) extends LocationCapable {
  override def location(): Location = value
}
