package org.mule.weave.v2.model.structure.schema

import org.mule.weave.v2.model.values.Value

/**
 * Properties that describe a value beside its content, such as the raw data it was read from.
 */
case class Schema(properties: collection.Seq[SchemaProperty])

object Schema {
  val RAW_PROPERTY_NAME = "raw"
  val ENCODING_PROPERTY_NAME = "encoding"
  val MEDIA_TYPE_PROPERTY_NAME = "mediaType"
  val MIME_TYPE_PROPERTY_NAME = "mimeType"
}

case class SchemaProperty(name: Value[_], value: Value[_])
