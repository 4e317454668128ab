/*
 * Declares the application/x-www-form-urlencoded format. It offers a writer but no reader. Writing
 * goes through a DeferredWriter, which builds an UrlEncodedWriter at the first write, using
 * settings whose encoding and bufferSize options come from ConfigurableEncoding.
 */
package org.mule.weave.v2.module.urlencoded

import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.module.DataFormat
import org.mule.weave.v2.module.option.Settings
import org.mule.weave.v2.module.writer.{ConfigurableEncoding, DeferredWriter, TargetProvider}
import org.mule.weave.v2.parser.module.MimeType

/**
 * application/x-www-form-urlencoded; it has a writer only.
 */
class UrlEncodedDataFormat extends DataFormat[Settings, UrlEncodedWriterSettings] {

  override def defaultMimeType: MimeType = MimeType("application", "x-www-form-urlencoded")

  override def name(): String = "urlencoded"

  override def label(): String = "URL Encoded"

  override def fileExtensions: Seq[String] = Seq(".urlencoded")

  override def readerSettings(): Settings = new Settings {}

  override def writerSettings(): UrlEncodedWriterSettings = new UrlEncodedWriterSettings(this)

  override def writer(target: Option[Any], outputMimeType: MimeType)(implicit ctx: EvaluationContext): DeferredWriter[UrlEncodedWriterSettings] = {
    DeferredWriter((targetProvider: TargetProvider, settings: UrlEncodedWriterSettings) => UrlEncodedWriter(targetProvider, settings), TargetProvider(target), createWriterSettings())
  }
}

/**
 * The format is passed in so that ConfigurableEncoding can default encoding to its defaultCharset,
 * else to UTF-8.
 */
class UrlEncodedWriterSettings(val dataFormat: DataFormat[_, _]) extends ConfigurableEncoding
