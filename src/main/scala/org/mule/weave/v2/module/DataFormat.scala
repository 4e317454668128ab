/*
 * Describes a data format and creates its readers and writers. readerSettings and writerSettings
 * build new settings, the create methods load their defaults, and readerOptions lists the options
 * that reader settings accept. reader and writer throw UnsupportedOperationException unless a
 * format overrides them.
 */
package org.mule.weave.v2.module

import java.nio.charset.Charset

import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.module.option.{ModuleOption, Settings}
import org.mule.weave.v2.module.reader.{Reader, SourceProvider}
import org.mule.weave.v2.module.writer.Writer
import org.mule.weave.v2.parser.module.MimeType

/**
 * A format: the mime types it accepts, and the reader and writer for them with their settings.
 */
trait DataFormat[R <: Settings, W <: Settings] {

  def defaultMimeType: MimeType

  /**
   * By default, only the default mime type is accepted.
   */
  def acceptedMimeTypes: Seq[MimeType] = Seq(defaultMimeType)

  def name(): String

  def label(): String

  def binaryFormat: Boolean = false

  def defaultCharset: Option[Charset] = None

  def fileExtensions: Seq[String]

  def readerSettings(): R

  def writerSettings(): W

  def createReaderSettings(): R = readerSettings().loadDefaults()

  def createWriterSettings(): W = writerSettings().loadDefaults()

  def readerOptions: Map[String, ModuleOption] = readerSettings().loadSettingsOptions()

  def reader(source: SourceProvider)(implicit ctx: EvaluationContext): Reader = {
    throw new UnsupportedOperationException(s"The ${name()} format has no reader")
  }

  def writer(target: Option[Any], outputMimeType: MimeType = defaultMimeType)(implicit ctx: EvaluationContext): Writer = {
    throw new UnsupportedOperationException(s"The ${name()} format has no writer")
  }
}
