/*
 * The location caches of an indexed parse, one long array per depth. An entry holds the index of
 * its token in the upper 32 bits and, in the lower 32 bits, the index of its first child in the
 * next depth's array, or all ones when it has none.
 */
package org.mule.weave.v2.module.xml.reader

import java.io.Closeable

import org.mule.weave.v2.module.reader.ILongArray
import org.mule.weave.v2.module.xml.reader.TokenHelpers._

class LocationCaches(caches: Array[ILongArray]) extends Closeable {

  def apply(depth: Int): ILongArray = caches(depth)

  def size: Int = caches.length

  /**
   * The first and last index, in the next depth's array, of the children of entry lcIndex at the
   * given depth; (-1, -1) when it has none. The children of an entry run up to the first child of
   * the next entry that has children.
   */
  def getFirstAndLastChildren(lcIndex: Long, depth: Int): (Long, Long) = {
    val entries = caches(depth)
    val first = entries(lcIndex).getFirstChildIndex
    if (first == -1) {
      (-1, -1)
    } else {
      var next = lcIndex + 1
      while (next < entries.size && entries(next).getFirstChildIndex == -1) {
        next += 1
      }
      val last = if (next < entries.size) entries(next).getFirstChildIndex - 1L else caches(depth + 1).size - 1
      (first, last)
    }
  }

  override def close(): Unit = caches.foreach(_.close())
}
