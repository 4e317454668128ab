/*
 * Builds one long array per depth level from JSON tokens fed in document order through addToken.
 * Each entry holds a token index in its upper 32 bits. Its lower 32 bits hold either the index of
 * its first child in the next level's array or NO_CHILDREN. The build method then closes the last
 * open entry.
 */
package org.mule.weave.v2.module.json.reader.indexed

import org.mule.weave.v2.module.reader.{DefaultLongArray, ILongArray}
import org.mule.weave.v2.module.xml.reader.LocationCaches

class JsonLocationCacheBuilder {

  import JsonLocationCacheBuilder._

  private val locationCaches = new scala.collection.mutable.ArrayBuffer[ILongArray]()
  /**
   * Int.MaxValue means no token has been added yet, so the first token takes the shallower branch
   * without closing anything.
   */
  private var previousDepth = Int.MaxValue

  /**
    * Updates the bottom 32 bit to point to the value in @param lower32Value
    */
  def updateLastEntryIn(locationCache: ILongArray, lower32Value: Long): Unit = {
    val last = locationCache.last
    val withLower32 = last | lower32Value
    locationCache(locationCache.size - 1) = withLower32
  }

  private def initLocationCache(depth: Int) = {
    // Adds at most one level per call, so depths must start at 0 and rise by one at a time.
    if (locationCaches.size <= depth) {
      locationCaches += new DefaultLongArray()
    }
  }

  def addToken(token: Array[Long], tokenIndex: Long): Unit = {
    val depth = IndexedJsonReaderToken.getDepth(token)
    initLocationCache(depth)
    val currLocationCache = locationCaches(depth)
    // For a deeper token, the parent's lower bits get the index this child is about to take, for
    // example 0 for the first entry at this level.
    if (depth > previousDepth) {
      val lastAddedLCEntryIndex = currLocationCache.size
      updateLastEntryIn(locationCaches(depth - 1), lastAddedLCEntryIndex)
    } else if (depth == previousDepth) {
      updateLastEntryIn(currLocationCache, NO_CHILDREN)
    } else {
      // close the parent when at lower depth
      if (previousDepth != Int.MaxValue) {
        updateLastEntryIn(locationCaches(previousDepth), NO_CHILDREN)
      }
    }
    // The lower 32 bits stay zero here because updateLastEntryIn fills them with OR later.
    currLocationCache += (tokenIndex << 32)
    previousDepth = depth
  }

  def build(): LocationCaches = {
    if (previousDepth != Int.MaxValue) {
      val lc: ILongArray = locationCaches(previousDepth)
      updateLastEntryIn(lc, NO_CHILDREN)
    }

    new LocationCaches(locationCaches.toArray)
  }
}

object JsonLocationCacheBuilder {
  /**
   * All 32 low bits set, so this never clashes with a real child index.
   */
  val NO_CHILDREN: Long = (1L << 32) - 1
}
