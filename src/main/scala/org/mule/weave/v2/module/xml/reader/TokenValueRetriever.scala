/*
 * Turns indexed XML tokens back into values by reading their byte ranges from the parse result's
 * source reader. An element's text and attributes are the tokens that follow the element token at
 * the same depth. getTokens scans that run and keeps only the wanted token types. readText and
 * readAttributes then build a string or an attribute value from those tokens.
 */
package org.mule.weave.v2.module.xml.reader

import org.apache.commons.lang3.StringEscapeUtils
import org.mule.weave.v2.model.structure.{NameValuePair, QualifiedName}
import org.mule.weave.v2.model.values.{AttributesValue, NameValue, StringValue}
import org.mule.weave.v2.model.values.wrappers.LazyValue

import scala.collection.immutable.Queue
import scala.collection.mutable.ArrayBuffer

object TokenValueRetriever {
  /**
   * Attribute scanning stops at a child element or at the first text or CDATA token, so attributes
   * must come before the element's content.
   */
  val attrsStopOn: Array[Int] = Array(XmlTokenType.StartElement.id, XmlTokenType.StartElementWithNull.id, XmlTokenType.Text.id, XmlTokenType.Cdata.id)
  val attrsToCollect: Array[Int] = Array(XmlTokenType.AttributeName.id, XmlTokenType.AttributeValue.id)
  /**
   * Text scanning stops only at a child element start, so text and CDATA pieces separated by other
   * same-depth tokens are still joined.
   */
  val textStopOn: Array[Int] = Array(XmlTokenType.StartElement.id, XmlTokenType.StartElementWithNull.id)
  val textToCollect: Array[Int] = Array(XmlTokenType.Text.id, XmlTokenType.Cdata.id)
}

class TokenValueRetriever(pr: ParseResult) {

  /**
   * Decodes the token's byte span with the reader's encoding.
   */
  def read(token: Array[Long]): String = {

    val offset: Long = IndexedXmlReaderToken.getOffset(token)
    val length: Long = IndexedXmlReaderToken.getLength(token)
    pr.reader.readEncodedString(offset, length)
  }

  def readWithNS(token: Array[Long]): QualifiedName = {
    val offset: Long = IndexedXmlReaderToken.getOffset(token)
    val qnameLength: Long = IndexedXmlReaderToken.getLength(token)
    val maybeIndex = IndexedXmlReaderToken.getNsIndex(token)

    val name = pr.reader.readEncodedString(offset, qnameLength)
    // The namespace, when present, comes from the shared set by its index, and the prefix before
    // ':' is split off the local name. Without one, the whole read string is the local name.
    val (maybeNS, localName) = maybeIndex match {
      case Some(nsIndex) =>
        val namespace = pr.namespaces(nsIndex)
        (Some(namespace), name.substring(name.indexOf(':') + 1))
      case None => (None, name)
    }
    new QualifiedName(localName, maybeNS)
  }

  def getTokens(elementIndex: Int, stoppers: Array[Int], toCollect: Array[Int]): Queue[Array[Long]] = {
    // The tokens that belong to this element come right after it at the element's own depth, and a
    // different depth ends the run.
    val depth = IndexedXmlReaderToken.getDepth(pr.tokens(elementIndex))

    // collects the sibling tokens at the same depth until a stopper token is found
    def collectTokens(index: Int, acc: Queue[Array[Long]]): Queue[Array[Long]] = {
      if (index >= pr.tokens.length) {
        acc
      } else {
        val token = pr.tokens(index)
        // Example: an element at index 4 is followed by AttributeName at 5, AttributeValue at 6
        // and Text at 7, all at its depth. Attribute scanning collects 5 and 6 and stops at 7.
        if (IndexedXmlReaderToken.getDepth(token) != depth || DwArrayUtils.contains(stoppers, IndexedXmlReaderToken.getTokenType(token))) {
          acc
        } else {
          if (DwArrayUtils.contains(toCollect, IndexedXmlReaderToken.getTokenType(token))) {
            // Every recursive call is in tail position, so Scala compiles this local function into
            // a loop and long runs do not grow the stack.
            collectTokens(index + 1, acc :+ token)
          } else {
            collectTokens(index + 1, acc)
          }
        }
      }
    }

    collectTokens(elementIndex + 1, Queue())
  }

  def readText(tokenIndex: Int): (String, Boolean) = {
    val textTokens = getTokens(tokenIndex, TokenValueRetriever.textStopOn, TokenValueRetriever.textToCollect)
    // One CDATA piece anywhere marks the whole joined text as CDATA. When there are no text
    // tokens, the result is an empty string and false.
    val isCdata = textTokens.exists(token => IndexedXmlReaderToken.isCdata(token))
    val builder = new StringBuilder()

    textTokens.foreach { token =>
      // Text pieces are joined as read, without the XML unescaping that attribute values get.
      builder.append(read(token))
    }
    (builder.toString(), isCdata)
  }

  def readAttributes(tokenIndex: Int): Option[AttributesValue] = {
    val attrTokens = getTokens(tokenIndex, TokenValueRetriever.attrsStopOn, TokenValueRetriever.attrsToCollect)
    val attrsNVP: ArrayBuffer[NameValuePair] = ArrayBuffer()
    // Keeps the latest name token, so each value token is paired with the name read just before
    // it.
    var nameToken: Array[Long] = null

    attrTokens.foreach { next =>
      if (IndexedXmlReaderToken.isAttributeName(next)) {
        nameToken = next
      } else {
        val valueToken = next
        val qname = readWithNS(nameToken)
        // XML entities such as &amp; are unescaped in values only, never in attribute names.
        val valueStr = LazyValue(StringValue(StringEscapeUtils.unescapeXml(read(valueToken))))
        attrsNVP += new NameValuePair(NameValue(qname), valueStr)
      }
    }
    // An element with no attributes yields None instead of an empty AttributesValue.
    if (attrsNVP.isEmpty) {
      None
    } else {
      Some(AttributesValue(attrsNVP))
    }
  }
}
