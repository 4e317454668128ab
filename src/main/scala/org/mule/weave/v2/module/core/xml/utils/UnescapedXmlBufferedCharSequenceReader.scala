package org.mule.weave.v2.module.core.xml.utils

import org.mule.weave.v2.model.structure.BufferedCharSequenceReader

/**
 * Reads a text with XML entities, resolving them as it reads. read counts resolved characters,
 * while the position stays an index into the source.
 */
class UnescapedXmlBufferedCharSequenceReader(cs: CharSequence) extends BufferedCharSequenceReader {

  private var charSequencePosition: Long = 0

  override def reset(): Unit = seek(0)

  override def seek(position: Long): Unit = {
    charSequencePosition = position
  }

  override def position(): Long = charSequencePosition

  override def read(length: Int): Option[String] = {
    val unescapeChars = XmlEscapeUtils.unescapeCharsUntilSize(charSequencePosition.toInt, length, cs)
    if (unescapeChars.unescaped.isEmpty) {
      None
    } else {
      charSequencePosition = unescapeChars.lastIndexRead + 1
      Some(unescapeChars.unescaped)
    }
  }

  override def readAll(): String = {
    val source = cs.toString
    charSequencePosition = source.length
    XmlEscapeUtils.unescapeXml(source).toString
  }
}

object UnescapedXmlBufferedCharSequenceReader {
  def apply(charSequence: CharSequence): UnescapedXmlBufferedCharSequenceReader = new UnescapedXmlBufferedCharSequenceReader(charSequence)
}
