/*
 * Adapts a reader location to the indexed location interface, delegating index, line, column and
 * text to the wrapped location.
 */
package org.mule.weave.v2.module.core.json.reader.indexed

import org.mule.weave.v2.module.reader.ReaderLocation
import org.mule.weave.v2.parser.location.IndexedLocation

/**
 * As a Proxy, equality and hashing go to the wrapped reader location.
 */
class JsonLocation(val name: String, val self: ReaderLocation) extends IndexedLocation with Proxy {

  def index: Long = self.index

  def line: Int = self.line

  def column: Int = self.column

  def lineText: String = self.lineText

  override def locationString: String = self.locationString

  override def toString(): String = {
    s"index: $index line: $line column: $column"
  }
}
