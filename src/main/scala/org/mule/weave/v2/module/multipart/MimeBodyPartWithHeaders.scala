/*
 * Builds a MIME body part directly from already parsed headers and a shared content stream, by
 * assigning the inherited protected fields.
 */
package org.mule.weave.v2.module.multipart

import java.io.InputStream
import javax.mail.internet.InternetHeaders
import javax.mail.internet.MimeBodyPart
import javax.mail.internet.SharedInputStream

class MimeBodyPartWithHeaders(internetHeaders: InternetHeaders, content: SharedInputStream with InputStream) extends MimeBodyPart {
  this.headers = internetHeaders
  this.contentStream = content
}
