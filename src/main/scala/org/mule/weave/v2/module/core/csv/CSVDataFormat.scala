/*
 * The CSV format, for text/csv and .csv files. Reading creates a CSVReader over the source, using
 * reader settings with their defaults loaded. The writer is not overridden, so asking for one
 * throws UnsupportedOperationException.
 */
package org.mule.weave.v2.module.core.csv

import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.module.DataFormat
import org.mule.weave.v2.module.core.csv.reader.CSVReader
import org.mule.weave.v2.module.core.csv.reader.parser.{CSVReaderSettings, CSVWriterSettings}
import org.mule.weave.v2.module.reader.{Reader, SourceProvider}
import org.mule.weave.v2.parser.module.MimeType

/**
 * text/csv; it has a reader only.
 */
class CSVDataFormat extends DataFormat[CSVReaderSettings, CSVWriterSettings] {

  override def defaultMimeType: MimeType = MimeType("text", "csv")

  override def name(): String = "csv"

  override def label(): String = "CSV"

  override def fileExtensions: Seq[String] = Seq(".csv")

  override def readerSettings(): CSVReaderSettings = new CSVReaderSettings()

  override def writerSettings(): CSVWriterSettings = new CSVWriterSettings(this)

  /**
   * Each call builds new settings, so changes made to one reader's settings never reach another
   * reader.
   */
  override def reader(source: SourceProvider)(implicit ctx: EvaluationContext): Reader = CSVReader(source, createReaderSettings())
}
