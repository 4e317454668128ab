/*
 * Splits a location cache entry long into its token index and first-child index, mainly so that
 * toString can show both.
 */
package org.mule.weave.v2.module.xml.reader

import org.mule.weave.v2.module.xml.reader.TokenHelpers.LocationCacheEntryWrapper

class LocationCacheEntryHelper(entry: Long) {

  val index = LocationCacheEntryWrapper(entry).getTokenIndex
  val firstChild = LocationCacheEntryWrapper(entry).getFirstChildIndex

  override def toString(): String = s"LocationCacheEntry(index=$index, firstChild=$firstChild)"
}
