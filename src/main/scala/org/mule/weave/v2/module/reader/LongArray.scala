/*
 * A growable sequence of longs, indexed by Long, that can be closed to empty it. DefaultLongArray
 * keeps the values in one Array[Long] and doubles it when it is full. An index at or past the size
 * throws.
 */
package org.mule.weave.v2.module.reader

import java.io.Closeable

/**
 * A growable array of longs.
 */
trait ILongArray extends Closeable {

  def apply(index: Long): Long

  def update(index: Long, value: Long): Unit

  def +=(value: Long): this.type

  def ++=(values: Array[Long]): this.type = {
    values.foreach(this += _)
    this
  }

  def size: Long

  /**
   * On an empty array this reads index -1.
   */
  def last: Long = apply(size - 1)

  def clear(): Unit

  override def close(): Unit = clear()
}

class DefaultLongArray(initialCapacity: Int = 64) extends ILongArray {

  private var longs = new Array[Long](initialCapacity)
  private var length = 0

  override def apply(index: Long): Long = {
    if (index >= length) throw new IndexOutOfBoundsException(s"Index $index, size $length")
    longs(index.toInt)
  }

  override def update(index: Long, value: Long): Unit = {
    if (index >= length) throw new IndexOutOfBoundsException(s"Index $index, size $length")
    longs(index.toInt) = value
  }

  override def +=(value: Long): this.type = {
    if (length == longs.length) {
      // With the default capacity of 64, the 65th append copies the values into an array of 128.
      longs = java.util.Arrays.copyOf(longs, longs.length * 2)
    }
    longs(length) = value
    length += 1
    this
  }

  override def size: Long = length

  override def clear(): Unit = {
    // clear allocates a new array at the initial capacity, so the old one can be freed, rather
    // than only resetting the length.
    longs = new Array[Long](initialCapacity)
    length = 0
  }
}
