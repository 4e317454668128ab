/*
 * Exception types for failures in reading, writing and type coercion. Each one carries the
 * location where it happened, and most build their message from that location.
 */
package org.mule.weave.v2.exception

import org.mule.weave.v2.model.types.Type
import org.mule.weave.v2.parser.location.Location

/**
 * A failure to read an input, at a location of that input.
 */
trait ReaderException extends Exception {
  def location: Location

  def message: String

  /**
   * Reader exceptions report their own message member, so an implementation supplies its text
   * through message instead of the constructor.
   */
  override def getMessage: String = message
}

class WriterExecutionException(val location: Location, val writerName: String, message: String)
  extends RuntimeException(s"$message\nat ${location.locationString} (writer $writerName)")

class UnsupportedTypeCoercionException(val location: Location, val sourceType: Type, val targetType: Type)
  extends RuntimeException(s"Cannot coerce $sourceType to $targetType at ${location.locationString}")
