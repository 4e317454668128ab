package org.mule.weave.v2.model.structure

/**
 * A text read in String chunks from a reader, so that it need not be held whole; the CharSequence
 * methods read it whole once.
 */
trait BufferedCharSequence extends CharSequence {

  def iterator: Iterator[String]

  def foreach(f: String => Unit): Unit = iterator.foreach(f)
}

/**
 * Reads a text in chunks; the position is the reader's own.
 */
trait BufferedCharSequenceReader {

  def reset(): Unit

  def seek(position: Long): Unit

  def position(): Long

  /**
   * Up to length characters from the position on, or None at the end.
   */
  def read(length: Int): Option[String]

  def readAll(): String
}

trait BufferedCharSequenceReaderPosition

class ReaderBasedBufferedCharSequence(reader: BufferedCharSequenceReader) extends BufferedCharSequence {

  private lazy val content: String = {
    reader.reset()
    reader.readAll()
  }

  override def iterator: Iterator[String] = {
    reader.reset()
    Iterator.continually(reader.read(ReaderBasedBufferedCharSequence.CHUNK_SIZE)).takeWhile(_.isDefined).map(_.get)
  }

  override def length(): Int = content.length

  override def charAt(index: Int): Char = content.charAt(index)

  override def subSequence(start: Int, end: Int): CharSequence = content.subSequence(start, end)

  override def toString: String = content
}

object ReaderBasedBufferedCharSequence {
  val CHUNK_SIZE = 8192

  def apply(reader: BufferedCharSequenceReader): ReaderBasedBufferedCharSequence = new ReaderBasedBufferedCharSequence(reader)
}
