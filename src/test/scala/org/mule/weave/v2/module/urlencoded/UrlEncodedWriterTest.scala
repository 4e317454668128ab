/*
 * Tests the urlencoded writer turning an object into key=value pairs joined by "&", and its
 * refusal of values that are not objects. `write` returns the output decoded as UTF-8.
 */
package org.mule.weave.v2.module.urlencoded

import java.io.ByteArrayOutputStream

import org.junit.jupiter.api.Assertions.{assertEquals, assertThrows}
import org.junit.jupiter.api.Test
import org.mule.weave.v2.exception.UnsupportedTypeCoercionException
import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.model.structure.{ArraySeq, KeyValuePair, ObjectSeq}
import org.mule.weave.v2.model.values._
import org.mule.weave.v2.model.values.math.Number
import org.mule.weave.v2.parser.location.UnknownLocation

class UrlEncodedWriterTest {
  implicit val ctx: EvaluationContext = new EvaluationContext()

  private def write(value: Value[_]): String = {
    val writer = new UrlEncodedDataFormat().writer(None)
    writer.writeValue(value)
    writer.close()
    writer.result.asInstanceOf[ByteArrayOutputStream].toString("UTF-8")
  }

  /**
   * Builds an array value from the given elements, with NullValue as the second argument.
   */
  private def array(values: Value[_]*) = ArrayValue(ArraySeq(values), NullValue)

  private def number(text: String) = NumberValue(Number(UnknownLocation, text))

  @Test
  def writesPairsRepeatingArrayKeys(): Unit = {
    val pairs = Seq("a" -> StringValue("x y"), "e" -> array(), "b" -> array(number("1"), number("2")), "c" -> NullValue, "k&" -> StringValue("v=1"))
    val value = ObjectValue(ObjectSeq(pairs.map(pair => KeyValuePair(KeyValue(pair._1), pair._2))))
    // Tracing the pairs: "x y" becomes x+y, empty array e emits nothing, array b repeats its key
    // once per element, null c gives a bare key with no "=", and "&" and "=" are percent-encoded
    // in both key and value.
    assertEquals("a=x+y&b=1&b=2&c&k%26=v%3D1", write(value))
  }

  @Test
  def refusesValuesThatAreNotObjects(): Unit = {
    // A string shaped like a pair is not parsed; it is refused with a coercion error.
    assertThrows(classOf[UnsupportedTypeCoercionException], () => write(StringValue("a=b")))
  }
}
