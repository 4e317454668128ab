/*
 * Packs two 32-bit indexes into one long location-cache entry and unpacks them through a
 * value-class wrapper, so no wrapper object is needed per call.
 */
package org.mule.weave.v2.module.xml.reader

object TokenHelpers {

  // upper 32 bits: token index, lower 32 bits: first child index
  type LCEntry = Long

  /**
   * The unsigned shift keeps the upper half from sign-extending, so entry 0x0000000500000009L
   * yields token index 5 and first child index 9.
   */
  implicit class LocationCacheEntryWrapper(val entry: LCEntry) extends AnyVal {
    /**
      * @return the index of the token in the token array
      */
    def getTokenIndex: Int = (entry >>> 32).toInt

    /**
      * @return the index of the first child of this entry in the token array
      */
    def getFirstChildIndex: Int = (entry & 0xffffffffL).toInt

    /**
      * @return whether the index is this entry's or not
      */
    def indexMatches(index: Int): Boolean = getTokenIndex == index

  }

}
