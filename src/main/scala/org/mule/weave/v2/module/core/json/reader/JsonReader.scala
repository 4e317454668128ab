/*
 * Turns a JSON source into a Value by choosing one of three parsers. The companion's factories
 * wrap a file, stream or string in a SourceProvider tagged as application/json and pass it to the
 * class. doRead checks the streaming setting first. Only when streaming is off does it look at
 * whether the SourceReader is held in memory and whether indexing is forced. JsonSettings carries
 * only the streaming configuration it inherits.
 */
package org.mule.weave.v2.module.core.json.reader

import java.io.{File, InputStream}
import java.nio.charset.Charset

import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.model.values.Value
import org.mule.weave.v2.module.DataFormat
import org.mule.weave.v2.module.core.json.DefaultJsonDataFormat
import org.mule.weave.v2.module.core.json.JsonDataFormat
import org.mule.weave.v2.module.core.json.reader.indexed.IndexedJsonParser
import org.mule.weave.v2.module.json.reader.memory.InMemoryJsonParser
import org.mule.weave.v2.module.reader.ConfigurableStreaming
import org.mule.weave.v2.module.reader.Reader
import org.mule.weave.v2.module.reader.SourceProvider
import org.mule.weave.v2.module.reader.SourceProviderAwareReader
import org.mule.weave.v2.module.reader.SourceReader
import org.mule.weave.v2.module.reader.StreamingSourceReader
import org.mule.weave.v2.parser.module.MimeType

object JsonReader {
  /**
   * The encoding name goes through Charset.forName, so an unknown or malformed name throws before
   * any reader is built. Default settings and forceIndexed false apply.
   */
  def apply(file: File, encoding: String = "UTF-8")(implicit ctx: EvaluationContext): JsonReader = {
    new JsonReader(SourceProvider(file, Charset.forName(encoding), MimeType.APPLICATION_JSON))
  }

  def apply(inputStream: InputStream, encoding: String)(implicit ctx: EvaluationContext): JsonReader = {
    new JsonReader(SourceProvider(inputStream, Charset.forName(encoding), MimeType.APPLICATION_JSON))
  }

  /**
   * forceIndexed true makes the non-streaming path use the indexed parser even for in-memory
   * sources. It has no effect when the settings enable streaming.
   */
  def apply(inputStream: InputStream, encoding: String, forceIndexed: Boolean)(implicit ctx: EvaluationContext): JsonReader = {
    new JsonReader(SourceProvider(inputStream, Charset.forName(encoding), MimeType.APPLICATION_JSON), forceIndexed = forceIndexed)
  }

  def apply(sourceProvider: SourceProvider)(implicit ctx: EvaluationContext): JsonReader = {
    new JsonReader(sourceProvider)
  }

  def apply(content: String)(implicit ctx: EvaluationContext): JsonReader = {
    new JsonReader(SourceProvider(content))
  }

  def apply(content: String, forceIndexed: Boolean)(implicit ctx: EvaluationContext): JsonReader = {
    new JsonReader(SourceProvider(content), forceIndexed = forceIndexed)
  }
}

/**
 * settings defaults to the JSON data format's reader settings. forceIndexed is read only by
 * readValue.
 */
class JsonReader(override val sourceProvider: SourceProvider, val settings: JsonSettings = DefaultJsonDataFormat.createReaderSettings(), forceIndexed: Boolean = false)(implicit ctx: EvaluationContext) extends Reader with SourceProviderAwareReader {

  override protected def doRead(name: String): Value[_] = {
    // Streaming takes priority: the source is read as a plain input stream with its charset, and
    // the in-memory parser returns its next streaming value, so forceIndexed is ignored here.
    if (settings.streaming) {
      val sourceReader = StreamingSourceReader(sourceProvider.asInputStream, sourceProvider.charset)
      val parser = new InMemoryJsonParser(name, sourceReader, settings)
      parser.retrieveNextStreamingValue()
    } else {
      val sourceReader = SourceReader(sourceProvider)
      readValue(name, sourceReader)
    }
  }

  /**
   * In-memory sources use the in-memory parser with settings unless forceIndexed is set. All other
   * sources, and forced ones, go to the indexed parser, which is given no settings.
   */
  private def readValue(name: String, sourceReader: SourceReader): Value[_] = {
    if (sourceReader.inMemoryReader() && !forceIndexed) {
      val memoryParser = new InMemoryJsonParser(name, sourceReader, settings)
      memoryParser.parse()
    } else {
      val indexedParser = new IndexedJsonParser(name, sourceReader)
      indexedParser.parse()
    }
  }

  /**
   * A new JsonDataFormat instance is built on each call.
   */
  override def dataFormat: Option[DataFormat[_, _]] = Some(new JsonDataFormat())
}

class JsonSettings extends ConfigurableStreaming
