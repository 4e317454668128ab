/*
 * Parses JSON text from a SourceReader into DataWeave values, building on the character cursor,
 * whitespace skipping and string scanning of JsonTokenizer. parse reads one complete document
 * eagerly: retrieveNextValue dispatches on the first character and recurses through retrieveArray
 * and retrieveObject, which collect every member before returning. retrieveNextStreamingValue
 * instead returns objects and arrays as lazy wrappers that hold this parser and keep reading from
 * its shared cursor later. Numbers are gathered character by character into a StringBuilder and
 * then converted to spire numbers.
 */
package org.mule.weave.v2.module.json.reader.memory

import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.model.structure.ArraySeq
import org.mule.weave.v2.model.structure.KeyValuePair
import org.mule.weave.v2.model.structure.ObjectSeq
import org.mule.weave.v2.model.values.ArrayValue
import org.mule.weave.v2.model.values.BooleanValue
import org.mule.weave.v2.model.values.KeyValue
import org.mule.weave.v2.model.values.NullValue
import org.mule.weave.v2.model.values.NumberValue
import org.mule.weave.v2.model.values.ObjectValue
import org.mule.weave.v2.model.values.StringValue
import org.mule.weave.v2.model.values.Value
import org.mule.weave.v2.module.core.json.reader.JsonSettings
import org.mule.weave.v2.module.json.reader.JsonTokenizer
import org.mule.weave.v2.module.core.json.reader.indexed.JsonNumberFormatException
import org.mule.weave.v2.module.core.json.reader.memory.InMemoryJsonArray
import org.mule.weave.v2.module.reader.SourceReader
import org.mule.weave.v2.parser.location.DefaultLocationCapable

import scala.annotation.switch
import scala.annotation.tailrec
import scala.collection.mutable.ArrayBuffer
import scala.collection.mutable.ListBuffer

class InMemoryJsonParser(override val name: String, override val input: SourceReader, val settings: JsonSettings = new JsonSettings())(implicit ctx: EvaluationContext) extends JsonTokenizer {

  def readString(): String = {
    requireChar('"')
    val str: String = parseString()
    require('"')
    str
  }

  /**
   * Objects and arrays are not read here: the opening bracket is consumed and an iterator bound to
   * this parser takes over, so the cursor stays inside that container until the iterator has
   * consumed it.
   */
  def retrieveNextStreamingValue(): Value[_] = {
    ws()
    (cursorChar: @switch) match {
      case '"' =>
        val jsonLocation = location()
        val str = readString()
        StringValue(str, DefaultLocationCapable(jsonLocation))
      case 'n' =>
        requireNull()
        NullValue
      case 't' =>
        requireTrue()
        BooleanValue.TRUE_BOOL
      case 'f' =>
        requireFalse()
        BooleanValue.FALSE_BOOL
      case '{' =>
        advance()
        val jsonLocation = location()
        LazyJsonObjectValue(new LazyJsonKeyValuePairIterator(this), DefaultLocationCapable(jsonLocation))
      case '[' =>
        advance()
        val jsonLocation = location()
        StreamingJsonArrayValue(StreamingJsonValueIterator(this), DefaultLocationCapable(jsonLocation))
      case '-' | '0' | '1' | '2' | '3' | '4' | '5' | '6' | '7' | '8' | '9' =>
        val jsonLocation = location()
        val number = readNumber()
        NumberValue(number, DefaultLocationCapable(jsonLocation))
      case ch =>
        fail("false or true or null or {...} or [...] or number but was " + ch + ".", location())
    }

  }

  /**
   * Trailing whitespace is skipped before eof() is checked, so whatever eof() examines is the
   * position after the value and any following blanks.
   */
  def parse(): Value[_] = {
    val value = retrieveNextValue()
    ws()
    eof()
    value
  }

  def retrieveNextValue(): Value[_] = {
    ws()
    (cursorChar: @switch) match {
      case '"' =>
        val jsonLocation = location()
        val str = readString()
        StringValue(str, DefaultLocationCapable(jsonLocation))
      case 'n' =>
        requireNull()
        NullValue
      case 't' =>
        requireTrue()
        BooleanValue.TRUE_BOOL
      case 'f' =>
        requireFalse()
        BooleanValue.FALSE_BOOL
      case '[' =>
        retrieveArray()
      case '{' =>
        retrieveObject()
      case '-' | '0' | '1' | '2' | '3' | '4' | '5' | '6' | '7' | '8' | '9' =>
        val jsonLocation = location()
        val number = readNumber()
        NumberValue(number, DefaultLocationCapable(jsonLocation))
      case ch =>
        fail("false or true or null or {...} or [...] or number but was " + ch + ".", location())
    }
  }

  /**
   * Consumes and records c only when it is the current character, which lets optional parts such
   * as a sign be tried without effect when absent.
   */
  private def ch(c: Char, builder: StringBuilder): Boolean = {
    val ret = advanceIf(c)
    if (ret) {
      builder.append(c)
    }
    ret
  }

  /**
   * A fraction selects the BigDecimal path, but an exponent switches back to string parsing. For
   * example, "-12.5" goes through BigDecimal, while "1.5e3" and "42" are parsed from the string. A
   * NumberFormatException on either path is reported as JsonNumberFormatException with the current
   * location.
   */
  private def readNumber(): spire.math.Number = {
    var bigDecimal = false
    val builder = new StringBuilder
    ch('-', builder)
    readInt(builder)
    bigDecimal = readFrac(builder)
    if (readExp(builder))
      bigDecimal = false
    val numberStr = builder.toString()
    try {
      if (bigDecimal) {
        try {
          spire.math.Number(BigDecimal(numberStr))
        } catch {
          // If BigDecimal conversion throws, the same text is retried as a plain string parse.
          case anyException: Exception =>
            spire.math.Number(numberStr)
        }
      } else {
        spire.math.Number(numberStr)
      }
    }
    catch {
      case nfe: NumberFormatException =>
        throw new JsonNumberFormatException(numberStr, location())
    }

  }

  /**
   * A leading '0' is taken alone, so for input "012" only "0" is read and "12" is left for the
   * caller to reject.
   */
  private def readInt(builder: StringBuilder): Unit = {
    if (!ch('0', builder)) {
      readOneOrMoreDigits(builder)
    }
  }

  /**
   * A '.' must be followed by at least one digit, or readOneOrMoreDigits fails.
   */
  private def readFrac(builder: StringBuilder): Boolean = {
    if (ch('.', builder)) {
      readOneOrMoreDigits(builder)
      true
    }
    else {
      false
    }
  }

  private def readExp(builder: StringBuilder): Boolean = {
    if (ch('e', builder) || ch('E', builder)) {
      // The sign is optional: '-' is tried first and '+' only if '-' was absent.
      if (!ch('-', builder)) ch('+', builder)
      readOneOrMoreDigits(builder)
      true
    }
    else {
      false
    }
  }

  private def readOneOrMoreDigits(builder: StringBuilder): Unit = {
    if (readDigit(builder)) {
      readZeroOrMoreDigits(builder)
    } else {
      fail("readDigit")
    }
  }

  @tailrec
  protected final def readZeroOrMoreDigits(builder: StringBuilder): Unit = {
    if (readDigit(builder)) readZeroOrMoreDigits(builder)
  }

  protected def readDigit(builder: StringBuilder): Boolean = {
    // The && short-circuit means the cursor moves and the builder grows only when the current
    // character is a digit.
    cursorChar >= '0' && cursorChar <= '9' && advance(builder)
  }

  private def advance(builder: StringBuilder): Boolean = {
    builder.append(cursorChar)
    advance()
  }

  private def retrieveArray(): ArrayValue = {
    val values = new ListBuffer[Value[_]]()
    advance() // skip the first [
    ws()
    // An immediately closing ']' skips member reading, so "[]" yields an empty array instead of
    // failing on a missing value.
    if (cursorChar != ']') { // lookahead
      readArrayMembers(values)
    }
    ws()
    require(']')
    new InMemoryJsonArray(ArraySeq(values, eager = true), location())
  }

  @tailrec
  private def readArrayMembers(values: ListBuffer[Value[_]]): Unit = {
    val value = retrieveNextValue()
    values += value
    ws()
    if (ws(',')) {
      readArrayMembers(values)
    }
  }

  /**
   * Keys are appended in input order with no duplicate check, so a repeated key produces two
   * separate pairs.
   */
  private def retrieveObject(): ObjectValue = {
    val kvps = new ArrayBuffer[KeyValuePair]()
    advance()
    ws()
    if (cursorChar != '}') {
      readObjectMembers(kvps)
    }
    ws()
    require('}')
    new InMemoryJsonObject(ObjectSeq.createSimpleObject(kvps, eager = true), location())
  }

  @tailrec
  private def readObjectMembers(kvps: ArrayBuffer[KeyValuePair]): Unit = {
    val keyStr = readKey()
    val value = retrieveNextValue()
    kvps += KeyValuePair(KeyValue(keyStr), value)
    ws()
    if (ws(',')) {
      readObjectMembers(kvps)
    }
  }

  /**
   * Whitespace after the colon is left for retrieveNextValue, which skips it before dispatching.
   */
  def readKey(): String = {
    val keyStr: String = readString()
    ws()
    require(':')
    keyStr
  }

  def appendCharAndAdvance(builder: StringBuilder): Boolean = {
    builder.append(cursorChar)
    advance()
  }

  // Branch-free lookup of the current char in a 64-bit mask; control chars never match
  def canReadChar: Boolean = ((1L << cursorChar) & ((31 - cursorChar) >> 31) & 0x7ffffffbefffffffL) != 0L
}
