/*
 * Scans JSON text in a single recursive-descent pass, recording each value as a compact token of
 * type, depth, offset and length rather than building a tree. Each token is appended to a shared
 * token buffer, and selected tokens are also registered in a location cache builder that records
 * the token's buffer index. tokens drives the scan and builds the caches, and parse wraps the
 * result in a root value that reads the text lazily. The depth field is raised and lowered around
 * every container, so each token records its nesting level.
 */
package org.mule.weave.v2.module.core.json.reader.indexed

import org.mule.weave.v2.model.values.Value
import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.module.json.reader.indexed.JsonLocationCacheBuilder
import org.mule.weave.v2.module.core.json.reader.JsonTokenizer
import org.mule.weave.v2.module.xml.reader.{LocationCaches, TokenArray}
import org.mule.weave.v2.module.reader.{ReaderInput, SourceReader}

import scala.annotation.{switch, tailrec}

class IndexedJsonTokenizer(override val name: String, override val input: SourceReader)(implicit ctx: EvaluationContext) extends JsonTokenizer {

  /**
   * Current nesting level: zero at the root, plus one inside each object or array.
   */
  private var depth: Int = 0
  /**
   * Registered with the context so the buffer is closed with it.
   */
  private val tokenBuffer: TokenArray = ctx.registerCloseable(new TokenArray())
  private val lcBuilder: JsonLocationCacheBuilder = new JsonLocationCacheBuilder()

  @inline
  def addToken(token: Array[Long], putTokenInLC: Boolean): Unit = {
    this.tokenBuffer += token
    if (putTokenInLC) {
      // The index must be read after the append, so that length - 1 names the token just added.
      lcBuilder.addToken(token, tokenBuffer.length - 1)
    }
  }

  @inline
  def readStringContent(): (Long, Int, String) = {
    requireChar('"')
    // Offset of the first character after the opening quote; length counts raw characters up to
    // the closing quote, while str is the decoded text.
    val start = cursorCharLocation
    val str = parseString()
    val length = (cursorCharLocation - start).toInt
    require('"')
    (start, length, str)
  }

  @inline
  protected def readString(): (Long, Int) = {
    require('"')
    val start = cursorCharLocation
    // Skips string characters without decoding them, so only the raw span is kept.
    while (readChar) {
      advance()
    }
    val length = (cursorCharLocation - start).toInt
    require('"')
    (start, length)
  }

  def tokens: (TokenArray, LocationCaches) = {
    ws()
    // The root value is always registered in the location cache.
    readValue(putTokenInLC = true)
    val locationCaches = ctx.registerCloseable(lcBuilder.build())

    // Only whitespace may follow the root value; anything else makes eof fail.
    ws()
    eof()
    (tokenBuffer, locationCaches)
  }

  def parse: Value[_] = {
    val (tape, locationCaches) = tokens
    JsonRootValue(tape, locationCaches, input, name)
  }

  private def readValue(putTokenInLC: Boolean): Unit = {
    ws()
    // Offset of the value's first character; number and literal tokens use it as their offset.
    val at = cursorCharLocation
    (cursorChar: @switch) match {
      case '{' => inner(at, JsonTokenType.ObjectStart, JsonTokenType.ObjectEnd, readObject, '}', putTokenInLC = putTokenInLC)
      case '[' => inner(at, JsonTokenType.ArrayStart, JsonTokenType.ArrayEnd, readArray, ']', putTokenInLC = putTokenInLC)
      case '"' =>
        val (offset, length) = readString()
        // String tokens store the offset after the opening quote and the raw length, excluding
        // both quotes.
        addToken(JsonTokenHelper.create(JsonTokenType.String, depth, offset, length), putTokenInLC = putTokenInLC)
      case 't' =>
        requireTrue()
        addToken(JsonTokenHelper.createTrue(depth, at), putTokenInLC = putTokenInLC)
      case 'f' =>
        requireFalse()
        addToken(JsonTokenHelper.createFalse(depth, at), putTokenInLC = putTokenInLC)
      case 'n' =>
        requireNull()
        addToken(JsonTokenHelper.createNull(depth, at), putTokenInLC = putTokenInLC)
      case '-' | '0' | '1' | '2' | '3' | '4' | '5' | '6' | '7' | '8' | '9' =>
        // For example, "-12.5e+3" gives a number token at its start offset with length 8.
        addToken(JsonTokenHelper.create(JsonTokenType.Number, depth, at, readNumber()), putTokenInLC = putTokenInLC)
      case char => fail("false or true or null or {...} or [...] or number but was " + ReaderInput.displayCharacter(char) + ".")
    }
  }

  private def readNumber(): Int = {
    val start = cursorCharLocation
    advanceIf('-')
    readInt()
    readFrac()
    readExp()
    (cursorCharLocation - start).toInt
  }

  private def readInt(): Unit = {
    // A leading 0 consumes only that digit, so in "012" the "12" is left for the caller to reject.
    if (!advanceIf('0')) {
      readOneOrMoreDigits()
    }
  }

  private def readFrac(): Unit = {
    if (advanceIf('.')) {
      readOneOrMoreDigits()
    }
  }

  private def readExp(): Unit = {
    if (advanceIf('e') || advanceIf('E')) {
      // The exponent sign is optional; digits are still required after it.
      advanceIf('-') || advanceIf('+')
      readOneOrMoreDigits()
    }
  }

  private def readOneOrMoreDigits(): Unit = {
    if (readDigit()) {
      readZeroOrMoreDigits()
    } else fail("readDigit")
  }

  @tailrec
  final protected def readZeroOrMoreDigits(): Unit = {
    if (readDigit()) {
      readZeroOrMoreDigits()
    }
  }

  @inline
  protected def readDigit(): Boolean = {
    // The character is consumed only when it is a digit.
    cursorChar >= '0' && cursorChar <= '9' && advance()
  }

  private def inner(at: Long, start: JsonTokenType.JsonTokenType, end: JsonTokenType.JsonTokenType, inner: () => Unit, req: Char,
                    putTokenInLC: Boolean): Unit = {
    // The opening token is built before depth is raised, so a container has its parent's depth and
    // its children have one more; its length is 1, the bracket itself.
    val startToken = JsonTokenHelper.create(start, depth, at, 1)
    addToken(startToken, putTokenInLC = putTokenInLC)
    // Advance past the opening token.
    advance()
    depth += 1
    inner()
    depth -= 1
    ws()
    // After the contents, the matching closing bracket must follow.
    require(req)
  }

  private def readObject(): Unit = {
    ws()
    // An empty object adds no member tokens.
    if (cursorChar != '}') {
      readObjectMembers()
    }
  }

  @tailrec
  private def readObjectMembers(): Unit = {
    ws()
    val (offset, length, keyName) = readStringContent()
    // Keys always go into the location cache, with their decoded name, while their values do not,
    // so object members are found through their keys.
    addToken(JsonTokenHelper.createKey(keyName, JsonTokenType.Key, depth, offset, length), putTokenInLC = true)
    ws()
    require(':')

    ws()
    readValue(false)

    // After a comma another quoted key must follow, so a trailing comma before } fails.
    if (ws(',')) {
      readObjectMembers()
    }
  }

  private def readArray(): Unit = {
    ws()
    // An empty array adds no element tokens; otherwise each element is put in the location cache.
    if (cursorChar != ']') {
      @tailrec
      def values(): Unit = {
        readValue(true)
        if (ws(',')) values()
      }

      values()
    }
  }

}
