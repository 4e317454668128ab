/*
 * Registers JSON as a data format under the name "json" and the label "JSON", with the
 * application/json mime type, UTF-8 as the default charset and the ".json" extension. Reading goes
 * through JsonReader, which gets the settings from createReaderSettings. DefaultJsonDataFormat is
 * one shared instance of it.
 */
package org.mule.weave.v2.module.core.json

import java.nio.charset.{Charset, StandardCharsets}

import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.module.DataFormat
import org.mule.weave.v2.module.core.json.reader.{JsonReader, JsonSettings}
import org.mule.weave.v2.module.option.Settings
import org.mule.weave.v2.module.reader.{Reader, SourceProvider}
import org.mule.weave.v2.parser.module.MimeType

/**
 * application/json; it has a reader only.
 */
class JsonDataFormat extends DataFormat[JsonSettings, Settings] {

  override def defaultMimeType: MimeType = MimeType.APPLICATION_JSON

  override def name(): String = "json"

  override def label(): String = "JSON"

  override def defaultCharset: Option[Charset] = Some(StandardCharsets.UTF_8)

  override def fileExtensions: Seq[String] = Seq(".json")

  override def readerSettings(): JsonSettings = new JsonSettings()

  /**
   * The writer settings are an empty Settings, so any option set on them fails as unknown.
   */
  override def writerSettings(): Settings = new Settings {}

  override def reader(source: SourceProvider)(implicit ctx: EvaluationContext): Reader = new JsonReader(source, createReaderSettings())
}

object DefaultJsonDataFormat extends JsonDataFormat
