/*
 * Tests the multipart reader and writer on a form-data body whose parts are each parsed by their
 * own Content-Type header. `read` feeds bytes through a SourceProvider into the reader and returns
 * the object of parts keyed by name. `content` picks out one part's "content" value, and
 * `assertParts` checks the four parts of `body`. The write tests build the same nested shape, a
 * "parts" object whose entries hold "headers" and "content", and then read the writer's output
 * back. The last test checks that DataFormatManager maps content types to format names.
 */
package org.mule.weave.v2.module.core.multipart

import java.io.{ByteArrayInputStream, ByteArrayOutputStream, InputStream}
import java.nio.charset.StandardCharsets.UTF_8

import org.junit.jupiter.api.Assertions.{assertArrayEquals, assertEquals, assertTrue}
import org.junit.jupiter.api.Test
import org.mule.weave.v2.ValueTree
import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.model.structure.{KeyValuePair, ObjectSeq}
import org.mule.weave.v2.model.values.{BinaryValue, KeyValue, ObjectValue, StringValue, Value}
import org.mule.weave.v2.module.DataFormatManager
import org.mule.weave.v2.module.reader.SourceProvider
import org.mule.weave.v2.parser.module.MimeType

class MultiPartTest {
  implicit val ctx: EvaluationContext = new EvaluationContext()

  /**
   * Payload of the "bin" part, compared byte for byte after reading, so any change the reader
   * makes to binary content fails assertArrayEquals.
   */
  private val binary = Array[Byte](0, -1, 13, 10, 45, 45, 66)

  /**
   * Four parts under boundary XYZ: plain text with no Content-Type, JSON with a charset, CSV with
   * a separator parameter, and octet-stream followed by the raw bytes, closed by "--XYZ--"; the
   * UTF-8 "é" shows whether the charset is honoured.
   */
  private val body = ("--XYZ\r\nContent-Disposition: form-data; name=\"field\"\r\n\r\nhello\r\n" +
    "--XYZ\r\nContent-Disposition: form-data; name=\"doc\"\r\nContent-Type: application/json; charset=UTF-8\r\n\r\n{\"a\": [1, \"é\"]}\r\n" +
    "--XYZ\r\nContent-Disposition: form-data; name=\"table\"\r\nContent-Type: text/csv; separator=;\r\n\r\na;b\n1;2\r\n" +
    "--XYZ\r\nContent-Disposition: form-data; name=\"bin\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes(UTF_8) ++ binary ++
    "\r\n--XYZ--\r\n".getBytes(UTF_8)

  private def read(bytes: Array[Byte], mimeType: String): ObjectSeq = {
    val source = SourceProvider(new ByteArrayInputStream(bytes), UTF_8, MimeType.fromSimpleString(mimeType))
    // The reader's root is an object; apply(0)._2 takes the value of its first entry, which is the
    // object of parts keyed by part name.
    new MultiPartDataFormat().reader(source).read("body").evaluate.asInstanceOf[ObjectSeq].apply(0)._2.evaluate.asInstanceOf[ObjectSeq]
  }

  private def content(parts: ObjectSeq, name: String): Value[_] = {
    // get(0) takes the first part with that name and throws if none exists, which fails the test
    // instead of returning null.
    val part = parts.allKeyValuesOf(KeyValue(name)).get(0)._2.evaluate.asInstanceOf[ObjectSeq]
    part.allKeyValuesOf(KeyValue("content")).get(0)._2
  }

  private def assertParts(parts: ObjectSeq): Unit = {
    // The expected values show ValueTree's shapes: an object becomes a list of key pairs, an array
    // a list, and numbers appear as strings, such as "1".
    assertEquals("hello", ValueTree(content(parts, "field")))
    assertEquals(List("a" -> List("1", "é")), ValueTree(content(parts, "doc")))
    assertEquals(List(List("a" -> "1", "b" -> "2")), ValueTree(content(parts, "table")))
    // Octet-stream content evaluates to an InputStream rather than parsed data.
    assertArrayEquals(binary, content(parts, "bin").evaluate.asInstanceOf[InputStream].readAllBytes())
  }

  @Test
  def readsEachPartByItsContentType(): Unit = {
    val parts = read(body, "multipart/form-data; boundary=XYZ")
    assertParts(parts)
    // Within a part, entry 0 is its headers object, which keeps every header name and value as
    // written.
    val headers = parts.allKeyValuesOf(KeyValue("doc")).get(0)._2.evaluate.asInstanceOf[ObjectSeq].apply(0)._2
    assertEquals(List("Content-Disposition" -> "form-data; name=\"doc\"", "Content-Type" -> "application/json; charset=UTF-8"), ValueTree(headers))
    // The JSON content carries a schema: raw holds the original bytes as a stream, encoding comes
    // from the charset, and mimeType is the media type without its parameters.
    val schema = content(parts, "doc").schema.get.properties.map(property => property.name.evaluate.toString -> property.value.evaluate)
    assertEquals(List("raw", "encoding", "mediaType", "mimeType"), schema.map(_._1).toList)
    assertEquals(List("UTF-8", "application/json; charset=UTF-8", "application/json"), schema.drop(1).map(_._2.toString).toList)
    assertEquals("{\"a\": [1, \"é\"]}", new String(schema.head._2.asInstanceOf[InputStream].readAllBytes(), UTF_8))
  }

  @Test
  def takesTheBoundaryFromTheFirstLine(): Unit = {
    // With no boundary parameter, the reader must find "XYZ" on the body's first line.
    assertParts(read(body, "multipart/form-data"))
  }

  @Test
  def writesWhatReadsBack(): Unit = {
    def part(name: String, headers: Seq[(String, String)], content: Value[_]) = KeyValuePair(KeyValue(name), ObjectValue(ObjectSeq(Seq(
      KeyValuePair(KeyValue("headers"), ObjectValue(ObjectSeq(headers.map(header => KeyValuePair(KeyValue(header._1), StringValue(header._2)))))),
      KeyValuePair(KeyValue("content"), content)))))
    val read = this.read(body, "multipart/form-data; boundary=XYZ")
    // The doc and table parts reuse values parsed from `body`, so the writer must serialise them
    // again by their Content-Type. The last name holds non-ASCII characters and quotes, so it has
    // to survive Content-Disposition quoting.
    val parts = Seq(part("field", Nil, StringValue("hello")),
      part("doc", Seq("Content-Type" -> "application/json"), content(read, "doc")),
      part("table", Seq("Content-Type" -> "text/csv; separator=;"), content(read, "table")),
      part("bin", Seq("Content-Type" -> "application/octet-stream"), BinaryValue(new ByteArrayInputStream(binary))),
      part("résumé \"1\"", Nil, StringValue("cv")))
    // The boundary comes from the mime type parameter.
    val writer = new MultiPartDataFormat().writer(None, MimeType.fromSimpleString("multipart/form-data; boundary=OUT"))
    writer.writeValue(ObjectValue(ObjectSeq(Seq(KeyValuePair(KeyValue("parts"), ObjectValue(ObjectSeq(parts)))))))
    // close comes before result is read so that all output is written.
    writer.close()
    val written = writer.result.asInstanceOf[ByteArrayOutputStream].toByteArray
    // The output must open directly with the delimiter, with no preamble.
    assertTrue(new String(written, UTF_8).startsWith("--OUT\r\n"))
    // Reading back with no boundary parameter also exercises first-line detection on the writer's
    // output.
    val back = this.read(written, "multipart/form-data")
    assertParts(back)
    assertEquals("cv", ValueTree(content(back, "résumé \"1\"")))
  }

  @Test
  def namesPartsWithoutDispositionByIndex(): Unit = {
    // multipart/mixed is given no boundary, so the writer has to choose one that the reader can
    // find again from the first line.
    val writer = new MultiPartDataFormat().writer(None, MimeType("multipart", "mixed"))
    val part = ObjectValue(ObjectSeq(Seq(KeyValuePair(KeyValue("content"), StringValue("hi")))))
    writer.writeValue(ObjectValue(ObjectSeq(Seq(KeyValuePair(KeyValue("parts"), ObjectValue(ObjectSeq(Seq(KeyValuePair(KeyValue("p"), part)))))))))
    writer.close()
    val written = writer.result.asInstanceOf[ByteArrayOutputStream].toByteArray
    // The part is written under key "p" but comes back as "part0": it has no Content-Disposition
    // name, so the reader names parts by index from 0, and its headers are empty.
    assertEquals(List("part0" -> List("headers" -> Nil, "content" -> "hi")), ValueTree(ObjectValue(read(written, "multipart/mixed"))))
  }

  @Test
  def findsFormatsByContentType(): Unit = {
    // Parameters such as charset and boundary do not affect lookup, and "image/png" has no format,
    // so it gives None.
    val names = Seq("application/json; charset=UTF-8", "text/csv", "multipart/mixed; boundary=x", "text/plain", "application/x-www-form-urlencoded", "image/png")
      .map(DataFormatManager.byContentType(_).map(_.name()))
    assertEquals(Seq(Some("json"), Some("csv"), Some("multipart"), Some("text"), Some("urlencoded"), None), names)
  }
}
