package org.mule.weave.v2.module.core.multipart

import javax.mail.internet.SharedInputStream
import org.mule.weave.v2.core.io.SeekableStream
import org.mule.weave.v2.model.EvaluationContext

import java.io.InputStream

/**
 * Implementation of a SharedInputStream that is based on a SeekableStream to obtain
 * random access to the underlying data.
 *
 * It is really important to understand that the newStream implementation is based on
 * the SeekableStream provided by the factory and therefore
 * concurrent access must be controlled.
 *
 * In order to use this stream safely in a multi threaded environment, special care should be taken
 * to prevent simultaneous access. One way of doing this would be to synchronize all methods that
 * access the stream.
 *
 * @param factory a lambda to provides the seekable stream to access each part
 * @param streamRangeOffset the start offset of this stream, the seek(0) of this stream will be sent to start + offset
 * @param streamRangeEnd the end of this stream, when a read ends, it returns -1 when the position equals this value.
 */
class SharedInputStreamSeekableStreamBased(factory: () => SeekableStream, streamRangeOffset: Long = 0, streamRangeEnd: Long = -1) extends InputStream with SharedInputStream {

  private val seekableStream = factory()
  private var mark: Long = -1
  // The seek happens once at construction, so getPosition() starts at 0 and every position of this
  // stream is relative to streamRangeOffset.
  seekableStream.seek(streamRangeOffset)
  private var closed: Boolean = false

  override def getPosition(): Long = {
    // For example, offset 100 with the underlying position at 130 gives 30.
    seekableStream.position() - streamRangeOffset
  }

  /**
   * start and end are relative to this stream and become absolute by adding streamRangeOffset.
   * With offset 100, newStream(10, 50) covers 110 to 150. With end -1 the child keeps this
   * stream's end. Each child calls factory again for its own SeekableStream.
   */
  override def newStream(start: Long, end: Long): InputStream = {
    if (end == -1) {
      new SharedInputStreamSeekableStreamBased(factory, start + streamRangeOffset, streamRangeEnd)
    } else {
      new SharedInputStreamSeekableStreamBased(factory, start + streamRangeOffset, end + streamRangeOffset)
    }
  }

  override def read(): Int = {
    // -1 means no end. Otherwise streamRangeEnd is an absolute, exclusive position.
    if (streamRangeEnd != -1 && seekableStream.position() >= streamRangeEnd) {
      -1
    } else {
      seekableStream.read()
    }
  }

  override def read(b: Array[Byte], off: Int, len: Int): Int = {
    val position = seekableStream.position()
    //If it exceeds the size we return -1 as we reach the end of the stream
    if (streamRangeEnd != -1 && position >= streamRangeEnd) {
      -1
    } else if (streamRangeEnd == -1) {
      seekableStream.read(b, off, len)
    } else {
      //Calculate the available data till we reach the end of the range we have
      val remaining: Long = streamRangeEnd - position
      // Clamps the read so it stops at the range end. With the end at 150, position 140 and len
      // 64, at most 10 bytes are read. toInt cannot overflow because the result is at most len.
      val actualLen = Math.min(remaining, len)
      seekableStream.read(b, off, actualLen.toInt)
    }
  }

  override def read(b: Array[Byte]): Int = {
    read(b, 0, b.length)
  }

  override def mark(readlimit: Int): Unit = {
    // readlimit is not needed, since reset seeks back to this absolute position.
    mark = seekableStream.position()
  }

  override def reset(): Unit = {
    seekableStream.seek(mark)
  }

  override def markSupported(): Boolean = {
    true
  }

  override def close(): Unit = {
    this.closed = true
    seekableStream.close()
  }

  override def skip(n: Long): Long = {
    seekableStream.skip(n)
  }

  override def available(): Int = {
    seekableStream.available()
  }
}

object SharedInputStreamSeekableStreamBased {
  def apply(factory: () => SeekableStream, streamRangeOffset: Long = 0, streamRangeEnd: Long = -1)(implicit ctx: EvaluationContext): SharedInputStreamSeekableStreamBased = {
    // Instances built here are registered with the context. Those built with new, as in newStream,
    // are not.
    ctx.registerCloseable(new SharedInputStreamSeekableStreamBased(factory, streamRangeOffset, streamRangeEnd))
  }
}
