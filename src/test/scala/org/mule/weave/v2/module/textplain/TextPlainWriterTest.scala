/*
 * Tests the text/plain writer: scalars are written as text in the chosen encoding, null produces
 * no bytes, and objects and unknown option names are refused. `write` creates a writer, optionally
 * sets "encoding" before writing, then closes it and returns the bytes.
 */
package org.mule.weave.v2.module.textplain

import java.io.ByteArrayOutputStream
import java.nio.charset.StandardCharsets

import org.junit.jupiter.api.Assertions.{assertArrayEquals, assertEquals, assertThrows, assertTrue}
import org.junit.jupiter.api.Test
import org.mule.weave.v2.exception.WriterExecutionException
import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.model.structure.ObjectSeq
import org.mule.weave.v2.model.values._
import org.mule.weave.v2.model.values.math.Number
import org.mule.weave.v2.parser.location.UnknownLocation

class TextPlainWriterTest {
  implicit val ctx: EvaluationContext = new EvaluationContext()

  private def write(value: Value[_], encoding: Option[String] = None): Array[Byte] = {
    val writer = new TextPlainDataFormat().writer(None)
    // The option is set before writeValue so that it applies to the output.
    encoding.foreach(writer.setOption(UnknownLocation, "encoding", _))
    writer.writeValue(value)
    writer.close()
    writer.result.asInstanceOf[ByteArrayOutputStream].toByteArray
  }

  @Test
  def writesScalarsAsText(): Unit = {
    assertArrayEquals("añb".getBytes(StandardCharsets.UTF_8), write(StringValue("añb")))
    // "ñ" takes two bytes in UTF-8 but one in ISO-8859-1, so these two checks show that UTF-8 is
    // the default and that the option changes it.
    assertArrayEquals("añb".getBytes(StandardCharsets.ISO_8859_1), write(StringValue("añb"), Some("ISO-8859-1")))
    assertEquals("2.5", new String(write(NumberValue(Number(UnknownLocation, "2.5")))))
    assertEquals("true", new String(write(BooleanValue(true))))
    // NullValue writes nothing at all, not the text "null".
    assertEquals(0, write(NullValue).length)
  }

  @Test
  def refusesObjectsAndUnknownOptions(): Unit = {
    val error = assertThrows(classOf[WriterExecutionException], () => write(ObjectValue(ObjectSeq.empty)))
    // The error message names the refused type.
    assertTrue(error.getMessage.contains("Text plain writer is unable to write Object"))
    val unknown = assertThrows(classOf[IllegalArgumentException], () => new TextPlainDataFormat().writer(None).setOption(UnknownLocation, "nope", "1"))
    // The message quotes the unknown option name in backticks.
    assertTrue(unknown.getMessage.contains("`nope`"))
  }
}
