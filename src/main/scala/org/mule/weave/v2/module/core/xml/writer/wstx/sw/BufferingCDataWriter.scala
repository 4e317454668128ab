/*
 * Collects CDATA markers and content chars in one StringBuilder and passes them to the Woodstox
 * writer through writeRaw, so they reach the output in call order. A full buffer is emptied only
 * when the next char arrives, or on flush. Callers must flush before writing to the underlying
 * writer directly.
 */
package org.mule.weave.v2.module.core.xml.writer.wstx.sw

import com.ctc.wstx.sw.BaseStreamWriter

class BufferingCDataWriter(writer: BaseStreamWriter, bufferSize: Int) {

  private val START_CDATA = "<![CDATA["
  private val END_CDATA = "]]>"

  private val buffer: StringBuilder = new StringBuilder(bufferSize)

  def writeStartElement(): Unit = {
    writeCDataContent(START_CDATA)
  }

  def writeEndElement(): Unit = {
    writeCDataContent(END_CDATA)
  }

  /**
   * Emits "]]><![CDATA[", which splits the current CDATA section in two.
   */
  def closeAndReopenElement(): Unit = {
    writeEndElement()
    writeStartElement()
  }

  def writeCDataContent(content: String): Unit = {
    content.foreach(c => writeCDataContent(c))
  }

  def writeCDataContent(char: Char): Unit = {
    if (buffer.size == bufferSize) {
      flushBuffer()
    }
    buffer.append(char)
  }

  private def flushBuffer(): Unit = {
    writer.writeRaw(buffer.toString())
    buffer.clear()
  }

  def flush(): Unit = {
    flushBuffer()
  }
}

object BufferingCDataWriter {

  val DEFAULT_BUFFER_SIZE: Int = 4096

  def apply(writer: BaseStreamWriter): BufferingCDataWriter = {
    new BufferingCDataWriter(writer, DEFAULT_BUFFER_SIZE)
  }

  def apply(writer: BaseStreamWriter, bufferSize: Int): BufferingCDataWriter = {
    new BufferingCDataWriter(writer, bufferSize)
  }

}
