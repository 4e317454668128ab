/*
 * Tests WstxXmlStreamWriter, a wrapper over a Woodstox BaseStreamWriter, for matching Woodstox
 * escaping and for writing BufferedText as CDATA in chunks under the factory's validate and
 * fix-content flags. `write` builds a factory with both flags, wraps the body in a root element,
 * closes the writer and returns the text. The tests cover ordinary escaping, a long CDATA section,
 * and a "]]>" inside CDATA that is either fixed, refused or written raw.
 */
package org.mule.weave.v2.module.core.xml

import java.io.StringWriter
import javax.xml.stream.XMLStreamException

import com.ctc.wstx.api.WstxOutputProperties
import com.ctc.wstx.stax.WstxOutputFactory
import com.ctc.wstx.sw.BaseStreamWriter
import org.junit.jupiter.api.Assertions.{assertEquals, assertThrows, assertTrue}
import org.junit.jupiter.api.Test
import org.mule.weave.v2.BufferedText
import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.module.core.xml.writer.wstx.sw.WstxXmlStreamWriter

class XmlStreamWriterTest {
  implicit val ctx: EvaluationContext = new EvaluationContext()

  private def write(validate: Boolean, fix: Boolean)(body: WstxXmlStreamWriter => Unit): String = {
    val factory = new WstxOutputFactory()
    factory.setProperty(WstxOutputProperties.P_OUTPUT_VALIDATE_CONTENT, validate)
    factory.setProperty(WstxOutputProperties.P_OUTPUT_FIX_CONTENT, fix)
    val output = new StringWriter()
    // The cast relies on the Woodstox factory returning a BaseStreamWriter.
    val writer = new WstxXmlStreamWriter(factory.createXMLStreamWriter(output).asInstanceOf[BaseStreamWriter])
    writer.writeStartElement("root")
    body(writer)
    writer.writeEndElement()
    writer.close()
    output.toString
  }

  // 8192 chars are read at a time, so this "]]>" is split between two chunks
  private val chunks = "a" * 8190 + "]]>" + "b" * 70000

  @Test
  def writesAsWoodstoxDoes(): Unit = {
    val xml = write(validate = true, fix = false) { writer =>
      writer.writeStartElement("p", "e", "urn:x")
      writer.writeNamespace("p", "urn:x")
      writer.writeAttribute("k", "a<\"")
      writer.writeCharacters("1 < 2 & 3")
      writer.writeComment("c")
      writer.writeCData("d")
      writer.writeEndElement()
    }
    // Attribute values escape < and the quote, while text escapes < and &.
    assertEquals("""<root><p:e xmlns:p="urn:x" k="a&lt;&quot;">1 &lt; 2 &amp; 3<!--c--><![CDATA[d]]></p:e></root>""", xml)
  }

  @Test
  def writesChunksInsideOneCDataSection(): Unit = {
    val text = "x" * 70000
    // Although 70000 characters span many chunks, they appear in one CDATA section.
    assertEquals(s"<root><![CDATA[$text]]></root>", write(validate = true, fix = false)(_.writeCharSequenceAsCData(BufferedText(text))))
  }

  @Test
  def cdataEndInTheTextIsFixedRefusedOrWrittenRaw(): Unit = {
    val fixed = write(validate = true, fix = true)(_.writeCharSequenceAsCData(BufferedText(chunks)))
    // Fix mode closes the section after "]]" and reopens it before ">", so "]]>" turns into
    // "]]]]><![CDATA[>".
    assertEquals("<root><![CDATA[" + "a" * 8190 + "]]]]><![CDATA[>" + "b" * 70000 + "]]></root>", fixed)
    assertThrows(classOf[XMLStreamException], () => write(validate = true, fix = false)(_.writeCharSequenceAsCData(BufferedText(chunks))))
    assertEquals(s"<root><![CDATA[$chunks]]></root>", write(validate = false, fix = false)(_.writeCharSequenceAsCData(BufferedText(chunks))))
    // When "]]>" starts the text, the error reports index 0.
    val atStart = assertThrows(classOf[XMLStreamException], () => write(validate = true, fix = false)(_.writeCharSequenceAsCData(BufferedText("]]>tail" + " more" * 20000))))
    assertTrue(atStart.getMessage.contains("(index 0)"), atStart.getMessage)
  }
}
