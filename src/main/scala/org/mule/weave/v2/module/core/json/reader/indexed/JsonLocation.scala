package org.mule.weave.v2.module.core.json.reader.indexed

import org.mule.weave.v2.module.reader.ReaderLocation
import org.mule.weave.v2.parser.location.IndexedLocation

/**
 * Through Proxy, equals and hashCode follow the wrapped ReaderLocation. toString is overridden
 * below.
 */
class JsonLocation(val name: String, val self: ReaderLocation) extends IndexedLocation with Proxy {

  private[this] val wrapped = self

  def index: Long = wrapped.index

  def line: Int = wrapped.line

  def column: Int = wrapped.column

  def lineText: String = wrapped.lineText

  override def locationString: String = wrapped.locationString

  override def toString(): String = {
    s"index: $index line: $line column: $column"
  }
}
