/*
 * Checks that every way of reading CSV gives the same records. readers builds five readers over
 * one text, and readAll applies the same options to each and turns each result into plain lists
 * with ValueTree. assertEveryPath then compares each result against one expected list. Cases cover
 * quotes, escapes, custom separators, header and body line numbers, UTF-16 input, duplicate
 * headers, unterminated quotes and unknown charsets.
 */
package org.mule.weave.v2.module.core.csv

import java.io.ByteArrayInputStream
import java.nio.file.Files
import java.util.logging.{Handler, LogRecord, Logger}

import org.junit.jupiter.api.Assertions.{assertEquals, assertThrows, assertTrue}
import org.junit.jupiter.api.Test
import org.mule.weave.v2.ValueTree
import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.model.structure.{ArraySeq, ObjectSeq}
import org.mule.weave.v2.model.values.{KeyValue, ObjectValue}
import org.mule.weave.v2.module.core.csv.reader.CSVReader
import org.mule.weave.v2.module.core.csv.reader.parser.CSVParser
import org.mule.weave.v2.module.core.json.reader.JsonTokenizer
import org.mule.weave.v2.module.reader.{Reader, SourceProvider}
import org.mule.weave.v2.parser.location.UnknownLocation

class CSVReaderTest {
  implicit val ctx: EvaluationContext = new EvaluationContext()

  /**
   * Mixes CRLF and LF line ends and holds a quoted comma, a backslash-escaped quote, a blank line,
   * a quoted newline, an escaped backslash, a row with more fields than headers and a row with
   * fewer.
   */
  private val input = "name,age\r\nann,31\n\"bob, jr\",\"4\\\"2\"\n\n\"multi\nline\",\\\\,x\nshort\n"

  /**
   * A def, so createReaderSettings is called again for each reader rather than one value being
   * shared.
   */
  private def settings = new CSVDataFormat().createReaderSettings()

  /**
   * The readers of every path: in memory, indexed (from a file, forced and not) and streaming, and
   * the data format's.
   */
  private def readers(text: String, encoding: String = "UTF-8"): Seq[Reader] = {
    val file = Files.createTempFile("in", ".csv").toFile
    // The file holds the text in the given encoding, so the file readers decode bytes.
    Files.write(file.toPath, text.getBytes(encoding))
    val streaming = CSVReader(new ByteArrayInputStream(text.getBytes(encoding)), encoding, settings)
    // The option value is the string "true", the way a user passes it.
    streaming.setOption(UnknownLocation, "streaming", "true")
    Seq(CSVReader(text, settings), CSVReader(file, encoding, settings), CSVReader(file, encoding, settings, forceIndexed = true), streaming,
      new CSVDataFormat().reader(SourceProvider(text)))
  }

  private def readAll(text: String, options: (String, String)*): Seq[Any] = readers(text).map { reader =>
    options.foreach(option => reader.setOption(UnknownLocation, option._1, option._2))
    ValueTree(reader.read("in"))
  }

  private def assertEveryPath(expected: Any, text: String, options: (String, String)*): Unit = {
    readAll(text, options: _*).foreach(records => assertEquals(expected, records))
  }

  @Test
  def everyPathReadsTheSameRecords(): Unit = {
    // The third row has three fields against two headers, so its extra field is keyed column_2;
    // the short row keeps only name; the blank line yields no record.
    assertEveryPath(List(
      List("name" -> "ann", "age" -> "31"),
      List("name" -> "bob, jr", "age" -> "4\"2"),
      List("name" -> "multi\nline", "age" -> "\\", "column_2" -> "x"),
      List("name" -> "short")), input)
  }

  @Test
  def optionsChangeSeparatorQuoteEscapeAndHeader(): Unit = {
    assertEveryPath(List(List("a" -> "x;y", "b" -> "it's")), "a;b\n'x;y';'it|'s'", "separator" -> ";", "quote" -> "'", "escape" -> "|")
    assertEveryPath(List(List("column_0" -> "a", "column_1" -> "b")), "a,b", "header" -> "false")
    // With an empty quote nothing quotes, so the quote marks stay in the field, while the
    // backslash still escapes the comma.
    assertEveryPath(List(List("a" -> "\"x,y\"")), "a\n\"x\\,y\"", "quote" -> "")
    assertEveryPath(List(List("a" -> "1", "b" -> "2")), "junk\njunk\na,b\nskip\n1,2", "headerLineNumber" -> "3", "bodyStartLineNumber" -> "5")
  }

  @Test
  def byteInputsBlankCrlfLinesAndQuotesAsEscapes(): Unit = {
    // The file and streaming readers decode UTF-16LE bytes; the two readers built from the string
    // itself don't use the encoding.
    readers("a,b\r\n1,2\r\n", "UTF-16LE").foreach(reader => assertEquals(List(List("a" -> "1", "b" -> "2")), ValueTree(reader.read("in"))))
    assertEveryPath(List(List("a" -> "x§y", "b" -> "2")), "a§b\nx\\§y§2\n", "separator" -> "§")
    assertEveryPath(List(List("k" -> "1", "v" -> "2")), "k,v\r\n\r\nSKIP\r\n1,2\r\n", "bodyStartLineNumber" -> "4")
    // With the quote as escape, a doubled quote inside an unquoted field stays as two quotes, and
    // a lone quote also stays.
    assertEveryPath(List(List("a" -> "x\"\"y", "b" -> "2"), List("a" -> "x\"", "b" -> "y")), "a,b\nx\"\"y,2\nx\",y\n", "escape" -> "\"")
  }

  @Test
  def aBufferSizeRaisedAfterStreamingStartsKeepsTheParsersBuffer(): Unit = {
    val field = "x" * 3000
    // Index 3 is the streaming reader. Its value is read before the shared buffer size rises and
    // is evaluated only after. Both 3000-char fields are longer than either size.
    val records = readers("a,b\n" + field + ",\"" + field + "\"\n")(3).read("in")
    JsonTokenizer.charbuffersize = 2048
    // The finally puts 1024 back for the tests that follow.
    try assertEquals(List(List("a" -> field, "b" -> field)), ValueTree(records)) finally JsonTokenizer.charbuffersize = 1024
  }

  @Test
  def duplicateHeadersAreFoundTwice(): Unit = {
    readers("k,k\n1,2").foreach { reader =>
      val record = reader.read("in").evaluate.asInstanceOf[ArraySeq](0).get.evaluate.asInstanceOf[ObjectSeq]
      // allKeyValuesOf must return both pairs under the repeated header k, in input order.
      assertEquals(List("k" -> "1", "k" -> "2"), ValueTree(ObjectValue(record.allKeyValuesOf(KeyValue("k")).get)))
    }
  }

  @Test
  def inputEndingInsideQuotesKeepsTheFieldAndWarns(): Unit = {
    var warnings = 0
    Logger.getLogger(classOf[CSVParser].getName).addHandler(new Handler {
      override def publish(record: LogRecord): Unit = warnings += 1

      override def flush(): Unit = ()

      override def close(): Unit = ()
    })
    // The quoted field runs to the end of input, so it keeps its comma and newline.
    assertEveryPath(List(List("a" -> "x,\ny")), "a\n\"x,\ny")
    // At least five warnings: one for each of the five readers.
    assertTrue(warnings >= 5)
  }

  @Test
  def unknownEncodingFailsBeforeReading(): Unit = {
    // The failure comes while the reader is built, before read is called.
    assertThrows(classOf[IllegalArgumentException], () => CSVReader(new ByteArrayInputStream(Array[Byte]()), "no-such-charset", settings))
  }
}
