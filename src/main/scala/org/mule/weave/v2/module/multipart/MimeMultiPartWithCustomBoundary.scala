/*
 * Lets a multipart use an explicit boundary by rewriting only the boundary parameter of its stored
 * content type, keeping the other parameters.
 */
package org.mule.weave.v2.module.multipart

import javax.mail.internet.ContentType
import javax.mail.internet.MimeMultipart

class MimeMultiPartWithCustomBoundary(subType: String) extends MimeMultipart(subType) {

  import MultiPartReader._

  def setBoundary(boundary: String): Unit = {
    val cType = new ContentType(this.contentType)
    cType.setParameter(BOUNDARY, boundary)
    this.contentType = cType.toString
  }

}
