/*
 * Checks the JSON readers. allPaths reads one text five ways: from the string, forced indexed,
 * from a file, through the format over a stream, and streaming. Each result is compared in plain
 * form with ValueTree. Other tests cover escapes and surrogate pairs, skipping in streaming mode,
 * long strings read in chunks, buffer sizes raised after a tokenizer is built, errors that give
 * line and column, and numbers that fail only when evaluated.
 */
package org.mule.weave.v2.module.core.json

import java.io.{ByteArrayInputStream, ByteArrayOutputStream}
import java.nio.file.Files

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import org.mule.weave.v2.{BufferedText, ValueTree}
import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.model.structure.{ArraySeq, ObjectSeq}
import org.mule.weave.v2.model.values.{KeyValue, StringValue, Value}
import org.mule.weave.v2.module.core.json.reader.{JsonReader, JsonTokenizer => IndexedTokenizer}
import org.mule.weave.v2.module.core.json.reader.indexed.{IndexedJsonTokenizer, JsonNumberFormatException}
import org.mule.weave.v2.module.json.reader.{JsonReaderException, JsonTokenizer}
import org.mule.weave.v2.module.reader.{SourceProvider, SourceReader}
import org.mule.weave.v2.module.textplain.TextPlainDataFormat
import org.mule.weave.v2.parser.location.UnknownLocation

class JsonReaderTest {
  implicit val ctx: EvaluationContext = new EvaluationContext()

  private val document = """{"a": [1, 2.5, -3e2, "x\u0041\n", true, null], "b": {}, "c": {"d": [[]]}, "a": 0}"""
  private val expected = List("a" -> List("1", "2.5", "-300", "xA\n", true, null), "b" -> Nil, "c" -> List("d" -> List(Nil)), "a" -> "0")

  private def stream(text: String) = new ByteArrayInputStream(text.getBytes("UTF-8"))

  private def streaming(text: String): Value[_] = {
    val reader = JsonReader(stream(text), "UTF-8")
    // The option value is the string "true", the way a user passes it.
    reader.setOption(UnknownLocation, "streaming", "true")
    reader.read("in")
  }

  private def allPaths(text: String): Seq[Value[_]] = {
    val file = Files.createTempFile("doc", ".json")
    Files.write(file, text.getBytes("UTF-8"))
    Seq(JsonReader(text).read("in"), JsonReader(text, forceIndexed = true).read("in"), JsonReader(file.toFile).read("in"),
      new JsonDataFormat().reader(SourceProvider(stream(text), java.nio.charset.StandardCharsets.UTF_8)).read("in"), streaming(text))
  }

  /**
   * Counts the pairs under key a, which must be 2 because duplicate keys are kept.
   */
  private def numberOfA(value: Value[_]) = value.evaluate.asInstanceOf[ObjectSeq].allKeyValuesOf(KeyValue("a")).get.size()

  @Test
  def everyPathReadsTheSameValue(): Unit = {
    allPaths(document).foreach { value =>
      assertEquals(expected, ValueTree(value))
      assertEquals(2, numberOfA(value))
    }
    val utf16 = Files.createTempFile("doc", ".json")
    Files.write(utf16, document.getBytes("UTF-16LE"))
    // The same document stored as UTF-16LE must read the same once that charset is given.
    assertEquals(expected, ValueTree(new JsonDataFormat().reader(SourceProvider(utf16.toFile, java.nio.charset.StandardCharsets.UTF_16LE)).read("in")))
  }

  @Test
  def escapesAndSurrogatePairs(): Unit = {
    // The escaped surrogate pair must decode to the same character as the literal one after é.
    allPaths("""["\"\\\/\b\f\r\t\ud83d\ude00é😀"]""").foreach(value => assertEquals(List("\"\\/\b\f\r\t😀é😀"), ValueTree(value)))
  }

  @Test
  def streamingSkipsAnUnreadNestedValue(): Unit = {
    val pairs = streaming(document).evaluate.asInstanceOf[ObjectSeq].toIterator()
    // Only the keys are taken, so the streaming reader has to step over each value, nested ones
    // included, to reach the next key.
    assertEquals(List("a", "b", "c", "a"), pairs.map(_._1.evaluate.name).toList)
  }

  @Test
  def longStringsAreReadInChunks(): Unit = {
    // Each repeat is 10 input chars and 4 after unescaping. 16384 repeats give 163840 input chars,
    // far over MAX_STRING_LENGTH, so the value is a BufferedCharSequence.
    val text = "ab\\n\\u00e9" * (SourceReader.MAX_STRING_LENGTH / 4)
    val chars = BufferedText(text)
    val unescaped = "ab\né" * (SourceReader.MAX_STRING_LENGTH / 4)
    // More than one chunk shows the string was not read in one piece.
    assertTrue(chars.iterator.size > 1)
    val writer = new TextPlainDataFormat().writer(None)
    writer.writeValue(StringValue(chars))
    writer.close()
    // With target None the writer writes to an in-memory stream, which is its result after close.
    assertEquals(unescaped, writer.result.asInstanceOf[ByteArrayOutputStream].toString("UTF-8"))
  }

  @Test
  def aBufferSizeRaisedAfterATokenizerIsBuiltKeepsItsBuffer(): Unit = {
    val key = "k" * 3000
    val text = "{\"" + key + "\": [\"" + key + "\"]}"
    val streamed = streaming(text)
    val indexed = new IndexedJsonTokenizer("in", SourceReader(SourceProvider(text)))
    JsonTokenizer.charbuffersize = 2048
    IndexedTokenizer.charbuffersize = 2048
    // Both the streamed value and the indexed tokenizer were built at size 1024 and are parsed
    // after it rises to 2048; the 3000-char key and string must still come back whole.
    try {
      Seq(streamed, indexed.parse).foreach(value => assertEquals(List(key -> List(key)), ValueTree(value)))
    } finally {
      JsonTokenizer.charbuffersize = 1024
      IndexedTokenizer.charbuffersize = 1024
    }
  }

  @Test
  def errorsNameTheInputLineAndColumn(): Unit = {
    Seq(JsonReader("{\"a\": 1,}"), JsonReader("{\"a\": 1,}", forceIndexed = true)).foreach { reader =>
      val error = assertThrows(classOf[JsonReaderException], () => reader.read("in.json"))
      assertTrue(error.getMessage.contains("in.json@[1:9]"), error.getMessage)
    }
    assertEquals("Unable to parse empty input", assertThrows(classOf[JsonReaderException], () => JsonReader("").read("in")).getMessage)
    // A leading zero and a missing colon must fail on both paths.
    Seq("[01]", "{\"a\" 1}").foreach { text =>
      assertThrows(classOf[JsonReaderException], () => JsonReader(text).read("in"))
      assertThrows(classOf[JsonReaderException], () => JsonReader(text, forceIndexed = true).read("in"))
    }
  }

  @Test
  def hugeNumbersFailWhenEvaluated(): Unit = {
    val number = JsonReader("[1e99999999999]", forceIndexed = true).read("in").evaluate.asInstanceOf[ArraySeq](0).get
    // Reading succeeds; the exponent fails only when the number itself is evaluated.
    assertThrows(classOf[JsonNumberFormatException], () => number.evaluate)
  }
}
