package org.mule.weave.v2.core.io

import java.io.ByteArrayInputStream

/**
 * A stream over the bytes of an input that can be moved to any position.
 */
class SeekableStream(bytes: Array[Byte]) extends ByteArrayInputStream(bytes) {

  def seek(position: Long): Unit = {
    pos = Math.min(position, count.toLong).toInt
  }

  def position(): Long = pos
}
