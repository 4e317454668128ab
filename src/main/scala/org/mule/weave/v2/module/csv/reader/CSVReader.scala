/*
 * Turns a CSV source into a value, choosing a parser from the streaming setting and from how the
 * source can be read. In streaming mode the raw input stream goes to a streaming parser.
 * Otherwise, in-memory content still uses the streaming parser, and any other source gets an
 * indexed parser. The companion object builds readers from text, input streams or files.
 */
package org.mule.weave.v2.module.csv.reader

import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.model.values.Value
import org.mule.weave.v2.module.DataFormat
import org.mule.weave.v2.module.csv.CSVDataFormat
import org.mule.weave.v2.module.csv.reader.parser.{CSVReaderSettings, IndexedCSVParser, StreamingCSVParser}
import org.mule.weave.v2.module.reader.{Reader, SourceProvider, SourceProviderAwareReader, SourceReader, StreamingSourceReader}

import java.io.{File, InputStream}
import java.nio.charset.Charset

class CSVReader(override val sourceProvider: SourceProvider, val settings: CSVReaderSettings)
               (implicit ctx: EvaluationContext) extends Reader with SourceProviderAwareReader {

  /**
   * Returns the DataFormat descriptor for the reader
   */
  override def dataFormat: Option[DataFormat[_, _]] = Some(new CSVDataFormat())

  override protected def doRead(name: String): Value[_] = {
    // The streaming path skips createCSVRootValue and reads the provider's input stream directly,
    // decoded with the provider's charset.
    if (settings.streaming) {
      val reader = StreamingSourceReader(sourceProvider.asInputStream, sourceProvider.charset)
      val parser = new StreamingCSVParser(reader, settings)
      new StreamingCSVRecordsValue(parser)
    } else {
      createCSVRootValue(sourceProvider)
    }
  }

  def createCSVRootValue(contentReader: SourceProvider): Value[_] = {
    val sourceReader = SourceReader(contentReader)
    // In-memory content is parsed in sequence into CSVRecordsValue, while other sources go through
    // IndexedCSVParser into IndexedCSVRecordsValue.
    if (sourceReader.inMemoryReader()) {
      val parser = new StreamingCSVParser(sourceReader, settings)
      new CSVRecordsValue(parser)
    } else {
      val parser = new IndexedCSVParser(sourceReader, settings)
      new IndexedCSVRecordsValue(parser)
    }
  }

}

object CSVReader {

  def apply(text: String, settings: CSVReaderSettings)(implicit ctx: EvaluationContext): CSVReader = {
    new CSVReader(SourceProvider(text), settings)
  }

  def apply(sourceProvider: SourceProvider, settings: CSVReaderSettings)(implicit ctx: EvaluationContext): CSVReader = {
    new CSVReader(sourceProvider, settings)
  }

  def apply(inputStream: InputStream, encoding: String, settings: CSVReaderSettings)(implicit ctx: EvaluationContext): CSVReader = {
    // Charset.forName throws for an unknown or unsupported encoding name, so no reader is created.
    new CSVReader(SourceProvider(inputStream, Charset.forName(encoding)), settings)
  }

  def apply(file: File, encoding: String, settings: CSVReaderSettings)(implicit ctx: EvaluationContext): CSVReader = {
    new CSVReader(SourceProvider(file, Charset.forName(encoding)), settings)
  }

  def apply(file: File, settings: CSVReaderSettings)(implicit ctx: EvaluationContext): CSVReader = {
    // A file given without an encoding is read as UTF-8.
    new CSVReader(SourceProvider(file, Charset.forName("UTF-8")), settings)
  }

}
