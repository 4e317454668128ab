/*
 * Exposes a whole parse result as a one-entry object, keyed by the root element's name and
 * attributes. The root token index is found lazily by skipping tokens up to the first start
 * element, with or without null. That index is then reused to read the name, the attributes and
 * the text. If the location cache's first level is non-empty, the value is an XmlObjectValue at
 * depth 1 over indices 0 to size-1, with the root's text attached. If it is empty, the value is a
 * string, or NullValue under nullValueOn.
 */
package org.mule.weave.v2.module.xml.reader

import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.model.capabilities.EmptyLocationCapable
import org.mule.weave.v2.model.structure.{KeyValuePair, ObjectSeq}
import org.mule.weave.v2.model.values.{AlreadyMaterializedObjectValue, KeyValue, NullValue, ObjectValue}
import org.mule.weave.v2.module.xml.exception.XmlParsingException
import org.mule.weave.v2.parser.location.UnknownLocation

class XmlRoot(val parseResult: ParseResult, retriever: TokenValueRetriever) extends AlreadyMaterializedObjectValue with EmptyLocationCapable {

  /**
   * Throws when the token array is empty. Otherwise it returns the index of the first
   * start-element token; for example, two other tokens before it give index 2.
   */
  private lazy val rootTokenIndex: Int = {
    var i = 0
    if (i >= parseResult.tokens.length) {
      throw XmlParsingException("No root xml element was found.", UnknownLocation)
    }
    var token = parseResult.tokens(i)
    // Skip tokens until the first start element
    while (i < parseResult.tokens.length && !XmlTokenHelper.isStartElement(token) && !XmlTokenHelper.isStartElementWithNull(token)) {
      i += 1
      if (i < parseResult.tokens.length) {
        token = parseResult.tokens(i)
      }
    }
    i
  }
  private lazy val rootToken: Array[Long] = parseResult.tokens(rootTokenIndex)

  override def evaluate(implicit ctx: EvaluationContext): ObjectSeq = {
    val qname = retriever.readWithNS(rootToken)
    val attributes = retriever.readAttributes(rootTokenIndex)
    val isNullValue = XmlTokenHelper.isStartElementWithNull(parseResult.tokens(rootTokenIndex))
    val key: KeyValue = KeyValue(qname, attributes)
    val firstLevelSize = parseResult.locationCaches(1).size
    val lastIndex = firstLevelSize - 1

    val (text: String, isCdata) = retriever.readText(rootTokenIndex)

    // A null-marked root is always NullValue. A root without children becomes NullValue only when
    // nullValueOn matches its text. None lets getOrElse below build the string or object value.
    val maybeNullValue: Option[NullValue.type] = {
      if (isNullValue) {
        Some(NullValue)
      } else if (firstLevelSize == 0) {
        parseResult.settings.nullValueOn match {
          case Some(InMemoryXmlReader.BLANK_OPTION) if (text.trim().isEmpty) =>
            Some(NullValue)
          case Some(InMemoryXmlReader.EMPTY_OPTION) if (text.isEmpty) =>
            Some(NullValue)
          case _ =>
            None
        }
      } else {
        None
      }
    }
    ObjectSeq(Seq(KeyValuePair(key,
      maybeNullValue.getOrElse {
        if (firstLevelSize == 0) {
          XmlReaderHelper.toStringValue(text, isCdata)
        } else {
          val rootPropertyValue: ObjectValue = new XmlObjectValue(1, 0, lastIndex, parseResult, retriever)
          XmlReaderHelper.createObjectSeqWithText(rootPropertyValue, text, isCdata)
        }
      })))
  }
}
