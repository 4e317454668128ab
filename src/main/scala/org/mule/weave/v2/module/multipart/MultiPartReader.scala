/*
 * Reads a multipart body into { parts: { <name>: { headers: { <name>: <value> }, content } } }.
 * Each part's headers are parsed where they stand, and its body is a range of the input, parsed
 * by the format of its Content-Type only when the content is used.
 */
package org.mule.weave.v2.module.multipart

import java.nio.charset.StandardCharsets

import javax.mail.internet.{ContentDisposition, InternetHeaders}
import org.mule.weave.v2.core.io.SeekableStream
import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.model.structure.{KeyValuePair, ObjectSeq}
import org.mule.weave.v2.model.values.{KeyValue, ObjectValue, StringValue, Value}
import org.mule.weave.v2.module.DataFormat
import org.mule.weave.v2.module.core.multipart.{MultiPartDataFormat, MultiPartReaderSettings, SharedInputStreamSeekableStreamBased}
import org.mule.weave.v2.module.reader.{SourceProvider, SourceProviderAwareReader}
import org.mule.weave.v2.parser.module.MimeType

import scala.collection.mutable.ArrayBuffer
import scala.jdk.CollectionConverters._

class MultiPartReader(override val sourceProvider: SourceProvider, val settings: MultiPartReaderSettings)(implicit ctx: EvaluationContext) extends SourceProviderAwareReader {

  import MultiPartReader._

  override protected def doRead(name: String): Value[_] = {
    val bytes = sourceProvider.bytes
    val factory = () => new SeekableStream(bytes)
    val boundary = sourceProvider.mimeType.flatMap(_.parameters.get(BOUNDARY)).getOrElse(firstBoundary(bytes))
    val parts = partRanges(bytes, ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1)).zipWithIndex.map { case ((start, end), index) =>
      val headerStream = SharedInputStreamSeekableStreamBased(factory, start, end)
      val headers = new InternetHeaders(headerStream, true)
      val body = SharedInputStreamSeekableStreamBased(factory, start + headerStream.getPosition(), end)
      val part = new MimeBodyPartWithHeaders(headers, body)
      val partName = Option(part.getHeader("Content-Disposition", null)).flatMap(header => Option(new ContentDisposition(header).getParameter("name"))).getOrElse(s"part$index")
      val headerPairs = headers.getAllHeaders.asScala.map(header => KeyValuePair(KeyValue(header.getName), StringValue(header.getValue))).toSeq
      KeyValuePair(KeyValue(partName), objectValue(
        KeyValuePair(KeyValue("headers"), ObjectValue(ObjectSeq(headerPairs))),
        KeyValuePair(KeyValue("content"), LazyBodyPartValue(part, partName, MimeType("text", "plain")))))
    }
    objectValue(KeyValuePair(KeyValue("parts"), ObjectValue(ObjectSeq(parts))))
  }

  private def objectValue(pairs: KeyValuePair*): ObjectValue = ObjectValue(ObjectSeq(pairs))

  override def dataFormat: Option[DataFormat[_, _]] = Some(new MultiPartDataFormat())
}

object MultiPartReader {

  val BOUNDARY = "boundary"

  def apply(source: SourceProvider, settings: MultiPartReaderSettings)(implicit ctx: EvaluationContext): MultiPartReader = new MultiPartReader(source, settings)

  /**
   * The boundary of the first line that starts with `--`.
   */
  private def firstBoundary(bytes: Array[Byte]): String = {
    val text = new String(bytes, StandardCharsets.ISO_8859_1)
    text.linesIterator.find(_.startsWith("--")).map(_.substring(2).trim).getOrElse(throw new IllegalArgumentException("No multipart boundary found"))
  }

  /**
   * Where a delimiter line starts, at the start of the input or of a line.
   */
  private def delimiterAt(bytes: Array[Byte], delimiter: Array[Byte], from: Int): Int = {
    var index = from
    while (index <= bytes.length - delimiter.length) {
      if ((index == 0 || bytes(index - 1) == '\n') && java.util.Arrays.equals(bytes, index, index + delimiter.length, delimiter, 0, delimiter.length)) {
        return index
      }
      index += 1
    }
    -1
  }

  /**
   * The start and end of each part: from the line after a delimiter to the line break before the
   * next one, up to the closing delimiter (the one followed by `--`).
   */
  private def partRanges(bytes: Array[Byte], delimiter: Array[Byte]): Seq[(Long, Long)] = {
    val ranges = ArrayBuffer[(Long, Long)]()
    var delimiterStart = delimiterAt(bytes, delimiter, 0)
    while (delimiterStart >= 0 && !(bytes.length > delimiterStart + delimiter.length + 1 && bytes(delimiterStart + delimiter.length) == '-' && bytes(delimiterStart + delimiter.length + 1) == '-')) {
      val start = bytes.indexOf('\n'.toByte, delimiterStart + delimiter.length) + 1
      val next = if (start == 0) -1 else delimiterAt(bytes, delimiter, start)
      if (next >= 0) {
        ranges += ((start.toLong, (if (next >= 2 && bytes(next - 2) == '\r') next - 2 else next - 1).toLong))
      }
      delimiterStart = next
    }
    ranges.toSeq
  }
}
