/*
 * Turns CSV input from a source provider into an array value, choosing between two parsing
 * strategies. When the streaming setting is on, rows come from a streaming parser over the
 * provider's input stream and charset. Otherwise the source is wrapped in a SourceReader.
 * In-memory content still gets the streaming parser unless indexing is forced. Other content gets
 * an indexing parser wrapped in IndexedCSVRecordsValue. The companion's factories build the source
 * provider from text, streams or files and then delegate to the constructor.
 */
package org.mule.weave.v2.module.core.csv.reader

import java.io.File
import java.io.InputStream
import java.nio.charset.Charset

import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.model.capabilities.UnknownLocationCapable
import org.mule.weave.v2.model.structure.ArraySeq
import org.mule.weave.v2.model.values.ArrayValue
import org.mule.weave.v2.model.values.Value
import org.mule.weave.v2.module.DataFormat
import org.mule.weave.v2.module.core.csv.CSVDataFormat
import org.mule.weave.v2.module.core.csv.reader.parser.CSVReaderSettings
import org.mule.weave.v2.module.core.csv.reader.parser.IndexedCSVParser
import org.mule.weave.v2.module.core.csv.reader.parser.StreamingCSVParser
import org.mule.weave.v2.module.reader.Reader
import org.mule.weave.v2.module.reader.SourceProvider
import org.mule.weave.v2.module.reader.SourceProviderAwareReader
import org.mule.weave.v2.module.reader.SourceReader
import org.mule.weave.v2.module.reader.StreamingSourceReader

class CSVReader(override val sourceProvider: SourceProvider, val settings: CSVReaderSettings, forceIndexed: Boolean = false)(implicit ctx: EvaluationContext) extends Reader with SourceProviderAwareReader {

  override protected def doRead(name: String): Value[_] = {
    // Streaming mode reads straight from the provider's input stream with its charset, so it skips
    // the SourceReader wrapping and the in-memory check in createCSVRootValue.
    if (settings.streaming) {
      val reader = StreamingSourceReader(sourceProvider.asInputStream, sourceProvider.charset)
      val parser = new StreamingCSVParser(reader, settings)
      ArrayValue(ArraySeq(parser, true), UnknownLocationCapable)
    } else {
      createCSVRootValue(sourceProvider)
    }
  }

  /**
   * It will create the backing value depending on the underlying representation
   * If the backing value is a SourceProvider.inMemory it will use a
   * Streaming Parser in order to get the data quickly and reduce the overload of the
   * full (but waste) indexation.
   * If not,it will use an indexing parser and use the lazy capabilities to not process
   * those records that are not going to be handled
   */
  private def createCSVRootValue(contentReader: SourceProvider): Value[_] = {
    val sourceReader = SourceReader(contentReader)
    // forceIndexed keeps the indexing parser even for in-memory content. It can only be set
    // through the constructor or the five-argument file factory, and it defaults to false
    // everywhere else.
    if (sourceReader.inMemoryReader && !forceIndexed) {
      val parser = new StreamingCSVParser(sourceReader, settings)
      ArrayValue(ArraySeq(parser, true), UnknownLocationCapable)
    } else {
      val parser: IndexedCSVParser = new IndexedCSVParser(sourceReader, settings)
      new IndexedCSVRecordsValue(parser)
    }
  }

  /**
   * A new CSVDataFormat instance is created on each call rather than being shared.
   */
  override def dataFormat: Option[DataFormat[_, _]] = Some(new CSVDataFormat())
}

object CSVReader {

  def apply(text: String, settings: CSVReaderSettings)(implicit ctx: EvaluationContext): CSVReader = {
    new CSVReader(SourceProvider(text), settings)
  }

  /**
   * Charset.forName throws for an unknown or illegal encoding name before any reader is built.
   */
  def apply(inputStream: InputStream, encoding: String, settings: CSVReaderSettings)(implicit ctx: EvaluationContext): CSVReader = {
    new CSVReader(SourceProvider(inputStream, Charset.forName(encoding)), settings)
  }

  def apply(file: File, encoding: String, settings: CSVReaderSettings)(implicit ctx: EvaluationContext): CSVReader = {
    new CSVReader(SourceProvider(file, Charset.forName(encoding)), settings)
  }

  /**
   * With no encoding given, the file is decoded as UTF-8.
   */
  def apply(file: File, settings: CSVReaderSettings)(implicit ctx: EvaluationContext): CSVReader = {
    new CSVReader(SourceProvider(file, Charset.forName("UTF-8")), settings)
  }

  def apply(file: File, encoding: String, settings: CSVReaderSettings, forceIndexed: Boolean)(implicit ctx: EvaluationContext): CSVReader = {
    new CSVReader(SourceProvider(file, Charset.forName(encoding)), settings, forceIndexed)
  }

  /**
   * The given provider is used as is, and indexing is not forced.
   */
  def apply(sourceProvider: SourceProvider, settings: CSVReaderSettings)(implicit ctx: EvaluationContext): CSVReader = {
    new CSVReader(sourceProvider, settings)
  }
}
