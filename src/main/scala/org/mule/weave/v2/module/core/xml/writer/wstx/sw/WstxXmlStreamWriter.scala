package org.mule.weave.v2.module.core.xml.writer.wstx.sw

import com.ctc.wstx.cfg.ErrorConsts
import com.ctc.wstx.exc.WstxIOException
import com.ctc.wstx.sw.BaseStreamWriter
import com.ctc.wstx.util.DataUtil
import org.mule.weave.v2.model.structure.BufferedCharSequence
import org.mule.weave.v2.module.core.xml.writer.XmlStreamWriter

import java.io.IOException
import java.text.MessageFormat
import javax.xml.namespace.NamespaceContext
import javax.xml.stream.XMLStreamException

/**
 * Delegates all the XmlStreamWriter calls to a Woodstox stream writer.
 *
 * @param writer the StAX Writer to delegate all the calls
 */
class WstxXmlStreamWriter(writer: BaseStreamWriter) extends XmlStreamWriter {

  private val START_CDATA = "<![CDATA["
  private val END_CDATA = "]]>"

  /**
   * Read once on first use. A missing (null) property counts as false.
   */
  lazy private val validateContent = Option(writer.getProperty("com.ctc.wstx.outputValidateContent")).exists(_.asInstanceOf[Boolean])
  lazy private val fixContent = Option(writer.getProperty("com.ctc.wstx.outputFixContent")).exists(_.asInstanceOf[Boolean])

  override def writeStartElement(localName: String): Unit = writer.writeStartElement(localName)

  override def writeStartElement(namespaceURI: String, localName: String): Unit = writer.writeStartElement(namespaceURI, localName)

  override def writeStartElement(prefix: String, localName: String, namespaceURI: String): Unit =
    writer.writeStartElement(prefix, localName, namespaceURI)

  override def writeEmptyElement(namespaceURI: String, localName: String): Unit = writer.writeEmptyElement(namespaceURI, localName)

  override def writeEmptyElement(prefix: String, localName: String, namespaceURI: String): Unit =
    writer.writeEmptyElement(prefix, localName, namespaceURI)

  override def writeEmptyElement(localName: String): Unit = writer.writeEmptyElement(localName)

  override def writeEndElement(): Unit = writer.writeEndElement()

  override def writeEndDocument(): Unit = writer.writeEndDocument()

  override def close(): Unit = writer.close()

  override def flush(): Unit = writer.flush()

  override def writeAttribute(localName: String, value: String): Unit = writer.writeAttribute(localName, value)

  override def writeAttribute(prefix: String, namespaceURI: String, localName: String, value: String): Unit =
    writer.writeAttribute(prefix, namespaceURI, localName, value)

  override def writeAttribute(namespaceURI: String, localName: String, value: String): Unit = writer.writeAttribute(namespaceURI, localName, value)

  override def writeNamespace(prefix: String, namespaceURI: String): Unit = writer.writeNamespace(prefix, namespaceURI)

  override def writeDefaultNamespace(namespaceURI: String): Unit = writer.writeDefaultNamespace(namespaceURI)

  override def writeComment(data: String): Unit = writer.writeComment(data)

  override def writeProcessingInstruction(target: String): Unit = writer.writeProcessingInstruction(target)

  override def writeProcessingInstruction(target: String, data: String): Unit = writer.writeProcessingInstruction(target, data)

  /**
   * Writes the given data as a CDATA element.
   *
   * @param data the data to be written as CDATA element
   */
  override def writeCData(data: String): Unit = writeCharSequenceAsCData(data)

  /**
   * Strategy to write the given chunk in a CDATA element
   *
   * @param data the chunk of data to be written as CDATA element
   */
  def writeCharSequenceAsCData(data: String): Unit = {
    writer.writeCData(data)
  }

  override def writeCharSequenceAsCData(data: CharSequence): Unit = {
    data match {
      case bufferedCharSequence: BufferedCharSequence =>
        writeBufferedCharSequenceCData(bufferedCharSequence)
      case s: String =>
        writer.writeCData(s)
      case plain => writer.writeCData(plain.toString)
    }
  }

  /**
   * Writes a BufferedCharSequence as a CDATA element.
   *
   * @param data chunked CDATA
   * @throws javax.xml.stream.XMLStreamException
   */
  @throws[XMLStreamException]
  private def writeBufferedCharSequenceCData(data: BufferedCharSequence): Unit = {
    // IOException is rewrapped so this path raises only StAX exceptions.
    val ix = try {
      writeCData(data)
    } catch {
      case ioe: IOException => throw new WstxIOException(ioe)
    }
    // A non-negative index means "]]>" was found inside the content while fixing was off.
    if (ix >= 0) {
      reportNwfContent(ErrorConsts.WERR_CDATA_CONTENT, DataUtil.Integer(ix))
    }
  }

  /**
   * Writes the CDATA start and end markers around the content.
   *
   * @return -1 if it was written successfully, otherwise the position of the invalid content
   */
  private def writeCData(data: BufferedCharSequence): Int = {
    // The end marker is written only on success. On failure the section is left open and the
    // caller throws.
    writer.writeRaw(START_CDATA)
    val idx = writeCDataContent(data)
    if (idx < 0) {
      writer.writeRaw(END_CDATA)
    }
    idx
  }

  /**
   * Based on [[BaseStreamWriter#writeCDataContent()]] with the particularity of working with chunks of data.
   *
   * @return -1 if it was written successfully, otherwise the position of the invalid content
   */

  private def writeCDataContent(content: BufferedCharSequence): Int = {
    // Without validation the chunks are written raw with no check for "]]>".
    if (!validateContent) {
      content.foreach(writer.writeRaw)
      -1
    } else {
      val bWriter: BufferingCDataWriter = BufferingCDataWriter(writer)
      // These two hold the previous two chars across chunk boundaries, so a "]]>" split between
      // chunks is still found.
      var lastChar: Option[Char] = None
      var antepenultimateChar: Option[Char] = None
      val iterator = content.iterator
      var index = 0
      while (iterator.hasNext) {
        val chars = iterator.next()
        var bufferIndex = 0
        while (bufferIndex < chars.length) {
          val charAt = chars.charAt(bufferIndex)
          if (charAt == '>') { //get back and see if we have "]]"?
            if (lastChar.contains(']') && antepenultimateChar.contains(']')) {
              // With fixing on, the section is closed after "]]" and reopened before '>'. This
              // splits the terminator across two CDATA sections so the content is kept and the XML
              // stays well-formed.
              if (!fixContent) { // can leave as is?
                return index - 2
              }
              // Ok, need to fix...
              bWriter.flush()
              bWriter.closeAndReopenElement()
            }
            bWriter.writeCDataContent(charAt)
          } else {
            bWriter.writeCDataContent(charAt)
          }
          antepenultimateChar = lastChar
          lastChar = Some(charAt)
          index += 1
          bufferIndex += 1
        }
      }
      // Pushes out whatever is still buffered before the caller writes the end marker.
      bWriter.flush()
      -1
    }
  }

  override def writeDTD(dtd: String): Unit = writer.writeDTD(dtd)

  override def writeEntityRef(name: String): Unit = writer.writeEntityRef(name)

  override def writeStartDocument(): Unit = writer.writeStartDocument()

  override def writeStartDocument(version: String): Unit = writer.writeStartDocument(version)

  override def writeStartDocument(encoding: String, version: String): Unit = writer.writeStartDocument(encoding, version)

  override def writeCharacters(text: String): Unit = writer.writeCharacters(text)

  override def writeCharacters(text: Array[Char], start: Int, len: Int): Unit = writer.writeCharacters(text, start, len)

  override def getPrefix(uri: String): String = writer.getPrefix(uri)

  override def setPrefix(prefix: String, uri: String): Unit = writer.setPrefix(prefix, uri)

  override def setDefaultNamespace(uri: String): Unit = writer.setDefaultNamespace(uri)

  override def setNamespaceContext(context: NamespaceContext): Unit = writer.setNamespaceContext(context)

  override def getNamespaceContext(): NamespaceContext = writer.getNamespaceContext

  override def getProperty(name: String): AnyRef = writer.getProperty(name)

  /**
   * Method called to report a well-formedness problem, as consequence of outputting
   * something that would produce non-well-formed XML content; or in some cases
   * invalid (should be valid, but isn't) XML.
   *
   * @param msg the message format
   * @param arg the argument of the message
   */
  @throws[XMLStreamException]
  private def reportNwfContent(msg: String, arg: AnyRef): Unit = {
    throwOutputError(msg, arg)
  }

  @throws[XMLStreamException]
  private def throwOutputError(format: String, arg: AnyRef): Unit = {
    // Example: the format's placeholder is filled with the offending index.
    val msg: String = MessageFormat.format(format, Array[AnyRef](arg): _*)
    throwOutputError(msg)
  }

  @throws[XMLStreamException]
  private def throwOutputError(msg: String): Unit = {
    throw new XMLStreamException(msg)
  }
}
