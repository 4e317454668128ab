/*
 * Location capabilities for values: EmptyLocationCapable answers UnknownLocation, and
 * UnknownLocationCapable is one shared instance of it.
 */
package org.mule.weave.v2.model.capabilities

import org.mule.weave.v2.parser.location.{Location, UnknownLocation}

trait LocationCapable extends org.mule.weave.v2.parser.location.LocationCapable

trait EmptyLocationCapable extends LocationCapable {
  override def location(): Location = UnknownLocation
}

object UnknownLocationCapable extends EmptyLocationCapable
