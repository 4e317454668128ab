package org.mule.weave.v2.module

import org.mule.weave.v2.module.core.csv.CSVDataFormat
import org.mule.weave.v2.module.core.json.JsonDataFormat
import org.mule.weave.v2.module.core.multipart.MultiPartDataFormat
import org.mule.weave.v2.module.textplain.TextPlainDataFormat
import org.mule.weave.v2.module.urlencoded.UrlEncodedDataFormat
import org.mule.weave.v2.parser.module.MimeType

/**
 * The data formats of this library, found by the mime types they accept.
 */
object DataFormatManager {

  private lazy val dataFormats: Seq[DataFormat[_, _]] = Seq(new CSVDataFormat(), new JsonDataFormat(), new MultiPartDataFormat(), new TextPlainDataFormat(), new UrlEncodedDataFormat())

  /**
   * The first format that accepts the content type; an accepted `*` subtype matches any subtype.
   */
  def byContentType(contentType: String): Option[DataFormat[_, _]] = {
    val mimeType = MimeType.fromSimpleString(contentType)
    dataFormats.find(_.acceptedMimeTypes.exists { accepted =>
      accepted.mainType.equalsIgnoreCase(mimeType.mainType) && (accepted.subtype == "*" || accepted.subtype.equalsIgnoreCase(mimeType.subtype))
    })
  }
}
