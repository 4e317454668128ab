/*
 * Tokens convert themselves to arrays of longs, and factories rebuild tokens from such arrays.
 */
package org.mule.weave.v2.module.core

trait IndexedReaderToken {
  def toLongs: Array[Long]
}

trait TokenFactory[T <: IndexedReaderToken] {
  def create(longs: Array[Long]): T
}
