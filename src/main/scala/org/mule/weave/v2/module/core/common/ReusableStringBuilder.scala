/*
 * Collects characters in one StringBuilder across uses; toStringAndReset returns the text and
 * empties the builder for the next use.
 */
package org.mule.weave.v2.module.core.common

/**
 * A StringBuilder kept between uses; toStringAndReset empties it.
 */
class ReusableStringBuilder(size: Int) {

  private val builder = new java.lang.StringBuilder(size)

  def reset(): Unit = builder.setLength(0)

  def append(chars: Array[Char], offset: Int, length: Int): Unit = builder.append(chars, offset, length)

  def hasContent: Boolean = builder.length() > 0

  def toStringAndReset: String = {
    val result = builder.toString
    reset()
    result
  }
}
