/*
 * Registers plain text as a data format and reads it. The format names the text/plain type and the
 * .txt extension, and builds a TextPlainReader over a source provider. Writing goes to a
 * DeferredWriter, which builds a TextPlainWriter only at the first write. The reader takes the
 * whole input in one go, decodes it with the provider's charset and returns a single string value
 * with no known location.
 */
package org.mule.weave.v2.module.textplain

import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.model.capabilities.UnknownLocationCapable
import org.mule.weave.v2.model.values.{StringValue, Value}
import org.mule.weave.v2.module.DataFormat
import org.mule.weave.v2.module.option.Settings
import org.mule.weave.v2.module.reader.{Reader, SourceProvider, SourceProviderAwareReader}
import org.mule.weave.v2.module.writer.{DeferredWriter, TargetProvider}
import org.mule.weave.v2.parser.module.MimeType

class TextPlainDataFormat extends DataFormat[Settings, TextPlainWriterSettings] {

  override def defaultMimeType: MimeType = MimeType("text", "plain")

  override def name(): String = "text"

  override def label(): String = "Text Plain"

  override def fileExtensions: Seq[String] = Seq(".txt")

  /**
   * An anonymous Settings that adds no options of its own.
   */
  override def readerSettings(): Settings = new Settings {}

  override def writerSettings(): TextPlainWriterSettings = new TextPlainWriterSettings(this)

  override def reader(source: SourceProvider)(implicit ctx: EvaluationContext): Reader = new TextPlainReader(source, createReaderSettings())

  override def writer(target: Option[Any], outputMimeType: MimeType)(implicit ctx: EvaluationContext): DeferredWriter[TextPlainWriterSettings] = {
    // The writer settings are made now, so options set on the returned writer reach them before
    // the TextPlainWriter is built at the first write.
    DeferredWriter((targetProvider: TargetProvider, settings: TextPlainWriterSettings) => TextPlainWriter(targetProvider, settings), TargetProvider(target), createWriterSettings())
  }
}

/**
 * Reads the whole input as one string.
 */
class TextPlainReader(override val sourceProvider: SourceProvider, val settings: Settings)(implicit ctx: EvaluationContext) extends SourceProviderAwareReader {

  override protected def doRead(name: String): Value[_] = {
    val stream = sourceProvider.asInputStream
    // For a StringSourceProvider the charset is UTF-8, the same charset it used to encode its
    // content. The finally closes the stream even when reading fails.
    val text = try new String(stream.readAllBytes(), sourceProvider.charset) finally stream.close()
    StringValue(text, UnknownLocationCapable)
  }

  /**
   * Each call makes a new format object rather than returning the one that built this reader.
   */
  override def dataFormat: Option[DataFormat[_, _]] = Some(new TextPlainDataFormat())
}
