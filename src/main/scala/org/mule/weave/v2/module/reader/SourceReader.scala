package org.mule.weave.v2.module.reader

import java.io.{BufferedInputStream, ByteArrayInputStream, InputStream, InputStreamReader}
import java.nio.charset.{Charset, CodingErrorAction}
import java.nio.{ByteBuffer, CharBuffer}

import org.mule.weave.v2.core.io.SeekableStream
import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.model.structure.{BufferedCharSequenceReader, ReaderBasedBufferedCharSequence}
import org.mule.weave.v2.module.reader.ReaderInput.EOF
import org.mule.weave.v2.parser.location.IndexedLocation

/**
 * A cursor over an input. read and readAscii take the next character, decoded with the charset on
 * a byte input; lookAheadAscii gives it without moving on. Positions are char indexes of a text
 * and byte offsets of any other input. The read*String methods read a span at a position and
 * leave the cursor where it was.
 */
abstract class SourceReader {

  def read(): Char

  def readAscii(): Char

  def lookAheadAscii(): Char

  def position(): Long

  def supportsSeek(): Boolean = true

  def inMemoryReader(): Boolean = false

  /**
   * A span that runs past the end of the input stops at the end.
   */
  def readEncodedString(offset: Long, length: Long): String

  def readAsciiString(offset: Long, length: Long): String = readEncodedString(offset, length)

  def readEncodedCharSequence(offset: Long, length: Long): CharSequence = readEncodedString(offset, length)
}

object SourceReader {

  /**
   * Spans longer than this are read as a BufferedCharSequence, chunk by chunk.
   */
  val MAX_STRING_LENGTH: Int = 64 * 1024

  def apply(sourceProvider: SourceProvider)(implicit ctx: EvaluationContext): SourceReader = sourceProvider match {
    case text: StringSourceProvider => new StringSourceReader(text.content)
    case other => new SeekableSourceReader(other.bytes, other.charset)
  }
}

class StringSourceReader(content: String) extends SourceReader {

  private var index = 0

  override def read(): Char = {
    val char = lookAheadAscii()
    if (index < content.length) index += 1
    char
  }

  override def readAscii(): Char = read()

  override def lookAheadAscii(): Char = if (index < content.length) content.charAt(index) else EOF

  override def position(): Long = index

  override def inMemoryReader(): Boolean = true

  override def readEncodedString(offset: Long, length: Long): String = {
    content.substring(offset.toInt, Math.min(offset + length, content.length.toLong).toInt)
  }
}

/**
 * Reads a stream once, decoding it with the charset; it cannot go back.
 */
class StreamingSourceReader(inputStream: InputStream, charset: Charset) extends SourceReader {

  private val in = if (inputStream.markSupported()) inputStream else new BufferedInputStream(inputStream)
  private val decoder = charset.newDecoder().onMalformedInput(CodingErrorAction.REPLACE).onUnmappableCharacter(CodingErrorAction.REPLACE)
  private val bytes = ByteBuffer.allocate(8)
  private val chars = CharBuffer.allocate(2)
  private var offset = 0L
  // The second half of a surrogate pair, given by the next read
  private var pendingChar: Option[Char] = None

  override def read(): Char = {
    pendingChar match {
      case Some(char) =>
        pendingChar = None
        char
      case None =>
        decoder.reset()
        bytes.clear()
        chars.clear()
        var byte = 0
        while (chars.position() == 0 && bytes.hasRemaining && { byte = in.read(); byte >= 0 }) {
          offset += 1
          bytes.put(byte.toByte)
          bytes.flip()
          decoder.decode(bytes, chars, false)
          bytes.compact()
        }
        if (chars.position() == 0) {
          EOF
        } else {
          if (chars.position() > 1) pendingChar = Some(chars.get(1))
          chars.get(0)
        }
    }
  }

  override def readAscii(): Char = read()

  override def lookAheadAscii(): Char = {
    val lastOffset = offset
    val lastPendingChar = pendingChar
    in.mark(bytes.capacity())
    val char = read()
    in.reset()
    offset = lastOffset
    pendingChar = lastPendingChar
    char
  }

  override def position(): Long = offset

  override def supportsSeek(): Boolean = false

  override def readEncodedString(offset: Long, length: Long): String = {
    throw new UnsupportedOperationException("A streamed input cannot be read again")
  }
}

object StreamingSourceReader {
  def apply(inputStream: InputStream, charset: Charset): StreamingSourceReader = new StreamingSourceReader(inputStream, charset)
}

/**
 * Reads the bytes of an input in order, and any span of them again.
 */
class SeekableSourceReader(bytes: Array[Byte], charset: Charset) extends StreamingSourceReader(new SeekableStream(bytes), charset) {

  override def supportsSeek(): Boolean = true

  override def readEncodedString(offset: Long, length: Long): String = {
    new String(bytes, offset.toInt, (Math.min(offset + length, bytes.length.toLong) - offset).toInt, charset)
  }

  override def readEncodedCharSequence(offset: Long, length: Long): CharSequence = {
    if (length > SourceReader.MAX_STRING_LENGTH) {
      ReaderBasedBufferedCharSequence(new BytesCharSequenceReader(offset.toInt, length.toInt))
    } else {
      readEncodedString(offset, length)
    }
  }

  private class BytesCharSequenceReader(offset: Int, length: Int) extends BufferedCharSequenceReader {
    private var reader: java.io.Reader = _
    private var index = 0L
    seek(0)

    override def reset(): Unit = seek(0)

    override def seek(position: Long): Unit = {
      reader = new InputStreamReader(new ByteArrayInputStream(bytes, offset, length), charset)
      reader.skip(position)
      index = position
    }

    override def position(): Long = index

    override def read(length: Int): Option[String] = {
      val buffer = new Array[Char](length)
      val read = reader.read(buffer)
      if (read <= 0) None else {
        index += read
        Some(new String(buffer, 0, read))
      }
    }

    override def readAll(): String = readEncodedString(offset, length)
  }
}

object ReaderInput {

  val EOF: Char = '\uffff'

  /**
   * A printable ASCII character that a JSON string holds as it is.
   */
  def ValidUnescapedAscii(char: Int): Boolean = char >= 0x20 && char < 0x7f && char != '"' && char != '\\'

  def displayCharacter(char: Int): String = if (char == EOF) "end of input" else s"'${char.toChar}'"

  def failIfNotEndOfInput(char: Int, fail: String => Nothing): Unit = {
    if (char != EOF) fail("end of input")
  }
}

/**
 * A position of an input; line and column (both from 1) are worked out from the text before it.
 */
class ReaderLocation(offset: Long, reader: SourceReader) extends IndexedLocation {

  private lazy val before: String = reader.readEncodedString(0, offset)

  override def index: Long = offset

  def line(): Int = before.count(_ == '\n') + 1

  def column(): Int = before.length - before.lastIndexOf('\n')

  def lineText(): String = before.substring(before.lastIndexOf('\n') + 1) + reader.readEncodedString(offset, 256).takeWhile(_ != '\n')

  override def locationString(): String = s"line ${line()}, column ${column()}"
}

object ReaderLocation {
  def apply(offset: Long, reader: SourceReader): ReaderLocation = new ReaderLocation(offset, reader)
}
