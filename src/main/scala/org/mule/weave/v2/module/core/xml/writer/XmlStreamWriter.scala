package org.mule.weave.v2.module.core.xml.writer

import javax.xml.stream.XMLStreamWriter

/**
 * A StAX stream writer that can also write a CharSequence, such as a BufferedCharSequence read in
 * chunks, as CDATA.
 */
trait XmlStreamWriter extends XMLStreamWriter {
  def writeCharSequenceAsCData(data: CharSequence): Unit
}
