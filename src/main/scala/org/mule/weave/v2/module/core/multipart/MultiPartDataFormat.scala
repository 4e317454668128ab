/*
 * Defines the multipart data format, which is binary: it accepts multipart content of any subtype
 * and defaults to form-data. Reading wraps the source in a MultiPartReader with new reader
 * settings. Writing returns a DeferredWriter that builds the MultiPartWriter only once a target
 * provider and settings are supplied.
 */
package org.mule.weave.v2.module.core.multipart

import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.module.DataFormat
import org.mule.weave.v2.module.multipart.MultiPartReader
import org.mule.weave.v2.module.reader.SourceProvider
import org.mule.weave.v2.module.writer.{DeferredWriter, TargetProvider}
import org.mule.weave.v2.parser.module.MimeType

class MultiPartDataFormat extends DataFormat[MultiPartReaderSettings, MultiPartWriterSettings] {

  override val defaultMimeType: MimeType = MimeType("multipart", "form-data")

  /**
   * The wildcard subtype widens what is accepted beyond the fixed form-data default.
   */
  override val acceptedMimeTypes: Seq[MimeType] = Seq(MimeType("multipart", "*"))

  override def name(): String = "multipart"

  override def label(): String = "Multipart (Form Data)"

  override def binaryFormat: Boolean = true

  override def reader(source: SourceProvider)(implicit ctx: EvaluationContext): MultiPartReader = MultiPartReader(source, createReaderSettings())

  override def writer(target: Option[Any], outputMimeType: MimeType)(implicit ctx: EvaluationContext): DeferredWriter[MultiPartWriterSettings] = {
    // The closure captures the requested output mime type, so the writer gets the caller's type
    // rather than the default.
    DeferredWriter((targetProvider: TargetProvider, settings: MultiPartWriterSettings) => MultiPartWriter(targetProvider, outputMimeType, settings), TargetProvider(target), createWriterSettings())
  }

  override def fileExtensions: Seq[String] = Seq(".multipart")

  override def readerSettings(): MultiPartReaderSettings = new MultiPartReaderSettings()

  override def writerSettings(): MultiPartWriterSettings = new MultiPartWriterSettings()
}
