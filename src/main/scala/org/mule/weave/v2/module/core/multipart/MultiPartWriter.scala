/*
 * Serializes a value into a MIME multipart body with javax.mail and writes it to the output
 * stream. doWriteValue turns each entry under "parts" into a MimeBodyPart: first its bytes, then
 * its headers, then a form-data disposition when one is needed. field reads a nested object. bytes
 * gives a part's raw stream, its binary data, or its content written in memory by the data format
 * that matches its Content-Type. result hands back the same output stream.
 */
package org.mule.weave.v2.module.core.multipart

import java.io.{ByteArrayOutputStream, InputStream, OutputStream}

import javax.activation.DataHandler
import javax.mail.internet.MimeBodyPart
import javax.mail.util.ByteArrayDataSource
import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.model.structure.ObjectSeq
import org.mule.weave.v2.model.types.{BinaryType, ObjectType, StringType}
import org.mule.weave.v2.model.values.wrappers.RawValueWrapper
import org.mule.weave.v2.model.values.{KeyValue, Value}
import org.mule.weave.v2.module.writer.{TargetProvider, Writer}
import org.mule.weave.v2.module.{DataFormat, DataFormatManager}
import org.mule.weave.v2.module.multipart.{MimeMultiPartWithCustomBoundary, MultiPartReader}
import org.mule.weave.v2.parser.location.UnknownLocation
import org.mule.weave.v2.parser.module.MimeType

/**
 * Writes { parts: { <name>: { headers, content } } } as a multipart body of the output mime type's
 * subtype, with its boundary parameter when it has one. A part's bytes are its raw data when it
 * has them, else its content written by the writer of its Content-Type (text/plain when absent).
 */
class MultiPartWriter(os: OutputStream, mimeType: MimeType, val settings: MultiPartWriterSettings)(implicit ctx: EvaluationContext) extends Writer {

  override protected def doWriteValue(v: Value[_])(implicit ctx: EvaluationContext): Unit = {
    val multipart = new MimeMultiPartWithCustomBoundary(mimeType.subtype)
    // A boundary parameter on the output mime type replaces the boundary that the multipart would
    // generate.
    mimeType.parameters.get(MultiPartReader.BOUNDARY).foreach(multipart.setBoundary)
    // With no "parts" key, nothing is added and an empty multipart is written.
    field(ObjectType.coerce(v).evaluate, "parts").foreach(_.toIterator().foreach { pair =>
      val name = pair._1.evaluate.name
      val part = ObjectType.coerce(pair._2).evaluate
      val bodyPart = new MimeBodyPart()
      // Every header value is coerced to text. A part with no "headers" key has none.
      val headers = field(part, "headers").toSeq.flatMap(_.toIterator().map(header => header._1.evaluate.name -> StringType.coerce(header._2).evaluate.toString))
      // The name is matched case-insensitively, and the first match wins.
      val contentType = headers.find(_._1.equalsIgnoreCase("Content-Type")).map(_._2).getOrElse("text/plain")
      // Only the first "content" key counts. Without one, the part body is empty.
      val content = part.allKeyValuesOf(KeyValue("content")).map(_(0)._2)
      // Setting the content drops the content headers, so the part's own headers come after it
      bodyPart.setDataHandler(new DataHandler(new ByteArrayDataSource(content.map(bytes(_, contentType)).getOrElse(Array[Byte]()), contentType)))
      headers.foreach(header => bodyPart.addHeader(header._1, header._2))
      // A disposition is added only for form-data, and only when the part's own headers did not
      // supply one.
      if (mimeType.subtype == "form-data" && bodyPart.getHeader("Content-Disposition") == null) {
        // Backslashes are escaped before quotes, or the backslashes added for quotes would be
        // doubled. For example, the name a"b gives name="a\"b".
        bodyPart.setHeader("Content-Disposition", s"""form-data; name="${name.replace("\\", "\\\\").replace("\"", "\\\"")}"""")
      }
      multipart.addBodyPart(bodyPart)
    })
    multipart.writeTo(os)
  }

  private def field(obj: ObjectSeq, name: String): Option[ObjectSeq] = {
    // When a key repeats, only its first value is used, coerced to an object.
    obj.allKeyValuesOf(KeyValue(name)).map(pairs => ObjectType.coerce(pairs(0)._2).evaluate)
  }

  private def bytes(content: Value[_], contentType: String): Array[Byte] = content match {
    // Raw data is cast to an InputStream and read whole.
    case raw: RawValueWrapper[_] => readAll(raw.rawData().asInstanceOf[InputStream])
    case binary if binary.valueType.isInstanceOf(BinaryType) => readAll(BinaryType.coerce(binary).evaluate)
    case value =>
      val mimeType = MimeType.fromSimpleString(contentType)
      // A content type with no matching data format is written with the text/plain format.
      val writer = DataFormatManager.byContentType(contentType).getOrElse(DataFormatManager.byContentType("text/plain").get).writer(None, mimeType)
      // A charset parameter becomes the writer's encoding option.
      mimeType.getCharset.foreach(charset => writer.setOption(UnknownLocation, "encoding", charset))
      writer.writeValue(value)
      writer.close()
      // The writer is created without a target, and its result is taken as the in-memory
      // ByteArrayOutputStream.
      writer.result.asInstanceOf[ByteArrayOutputStream].toByteArray
  }

  /**
   * The stream is closed even when the read fails.
   */
  private def readAll(stream: InputStream): Array[Byte] = try stream.readAllBytes() finally stream.close()

  override def result: Any = os

  override def close(): Unit = os.close()

  override def flush(): Unit = os.flush()

  override def dataFormat: Option[DataFormat[_, _]] = Some(new MultiPartDataFormat())
}

object MultiPartWriter {
  def apply(target: TargetProvider, mimeType: MimeType, settings: MultiPartWriterSettings)(implicit ctx: EvaluationContext): MultiPartWriter = {
    new MultiPartWriter(target.asOutputStream, mimeType, settings)
  }
}
