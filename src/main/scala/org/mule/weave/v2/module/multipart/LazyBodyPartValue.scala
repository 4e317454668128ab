/*
 * Exposes one MIME body part as a DataWeave value whose content is parsed only when first needed.
 * The Content-Type header, or a supplied default, selects a data format. If one is found, the
 * part's stream is read with that format's reader. That reader gets a charset and any non-security
 * reader options given as content-type parameters. Otherwise the part stays binary. The schema
 * reports the raw stream, charset, full media type and bare mime type alongside the value.
 */
package org.mule.weave.v2.module.multipart

import java.nio.charset.Charset
import javax.mail.BodyPart
import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.model.structure.schema.Schema
import org.mule.weave.v2.model.structure.schema.SchemaProperty
import org.mule.weave.v2.model.types.Type
import org.mule.weave.v2.model.values.BinaryValue
import org.mule.weave.v2.model.values.SchemaValue
import org.mule.weave.v2.model.values.StringValue
import org.mule.weave.v2.model.values.Value
import org.mule.weave.v2.model.values.wrappers.DelegateValue
import org.mule.weave.v2.model.values.wrappers.LazyValue
import org.mule.weave.v2.model.values.wrappers.RawValueWrapper
import org.mule.weave.v2.module.DataFormatManager
import org.mule.weave.v2.parser.module.MimeType
import org.mule.weave.v2.module.reader.SourceProvider
import org.mule.weave.v2.parser.location.Location
import org.mule.weave.v2.parser.location.SimpleLocation
import org.mule.weave.v2.parser.location.UnknownLocation

import scala.collection.mutable.ArrayBuffer

class LazyBodyPartValue(val part: BodyPart, partName: String, defaultContent: MimeType)(implicit ctx: EvaluationContext) extends DelegateValue with RawValueWrapper[Any] {

  /**
   * Computed once on first access. Encoding falls back from the charset parameter, to the format's
   * default charset, to UTF-8. For example, "application/json; charset=ISO-8859-1" reads as
   * ISO-8859-1.
   */
  lazy val delegateValue: Value[_] = {
    val contentType = getContentType
    DataFormatManager.byContentType(contentType) match {
      case Some(dataFormat) =>
        val mimeType = MimeType.fromSimpleString(contentType)
        // only non security reader options that are present as parameters of the content type
        val readerProperties = dataFormat.readerOptions
          .filterNot(_._2.isSecurityKind)
          .flatMap(keyValuePair => mimeType.parameters.get(keyValuePair._1).map(value => (keyValuePair._1, value)))
        val maybeEncoding = mimeType.getCharset
        val encoding = maybeEncoding.orElse(dataFormat.defaultCharset.map(_.name())).getOrElse("UTF-8")
        val reader = dataFormat.reader(SourceProvider(part.getInputStream, Charset.forName(encoding), mimeType))
        readerProperties.foreach(property => reader.setOption(UnknownLocation, property._1, property._2))
        reader.read(partName)
      case None =>
        // No data format matches this content type, so the body is exposed as a binary value over
        // the part stream.
        BinaryValue(part.getInputStream)
    }
  }

  private def getContentType: String = {
    val headers = part.getHeader("Content-Type")
    // getHeader yields null when the header is absent. Only the first Content-Type value is used.
    if (headers != null && !headers.isEmpty) headers.head else defaultContent.toString
  }

  override def value(implicit ctx: EvaluationContext): Value[Any] = delegateValue.asInstanceOf[Value[Any]]

  override def valueType(implicit ctx: EvaluationContext): Type = {
    val result = super.valueType
    // schema below always returns Some, so get never throws here.
    result.withSchema(Some(SchemaValue(schema.get)))
  }

  override def schema(implicit ctx: EvaluationContext): Option[Schema] = {
    // The raw stream sits behind a LazyValue, so the stream is only requested when the property is
    // read.
    val result = ArrayBuffer(SchemaProperty(StringValue(Schema.RAW_PROPERTY_NAME), LazyValue(BinaryValue(part.getInputStream))))
    val mime = mimeType()
    // The encoding property is added only when the content type carries a charset parameter.
    mime.getCharset.foreach(charset => result += SchemaProperty(StringValue(Schema.ENCODING_PROPERTY_NAME), StringValue(charset)))
    result += SchemaProperty(StringValue(Schema.MEDIA_TYPE_PROPERTY_NAME), LazyValue(StringValue(getContentType)))
    result += SchemaProperty(StringValue(Schema.MIME_TYPE_PROPERTY_NAME), StringValue(mime.toStringWithoutParameters()))
    Some(Schema(result))
  }

  /**
   * Returns the wrapper itself, so materializing does not force delegateValue to parse the body.
   */
  override def materialize(implicit ctx: EvaluationContext): Value[_] = this

  override def location(): Location = new SimpleLocation(partName)

  override def rawData(): Any = part.getInputStream

  override def mimeType(): MimeType = {
    val headers = part.getHeader("Content-Type")
    // Same header choice as getContentType, but returns a parsed MimeType rather than the header
    // string.
    if (headers != null && !headers.isEmpty) MimeType.fromSimpleString(headers.head) else defaultContent
  }
}

object LazyBodyPartValue {
  def apply(part: BodyPart, partName: String, defaultContent: MimeType)(implicit ctx: EvaluationContext): LazyBodyPartValue = new LazyBodyPartValue(part, partName, defaultContent)
}
