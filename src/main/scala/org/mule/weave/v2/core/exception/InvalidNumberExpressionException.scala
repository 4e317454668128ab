/*
 * Signals text that could not be parsed as a number, keeping its text and location.
 */
package org.mule.weave.v2.core.exception

import org.mule.weave.v2.parser.location.Location

class InvalidNumberExpressionException(val location: Location, val text: String)
  extends RuntimeException(s"Unable to parse `$text` as a number at ${location.locationString}")
