/*
 * Builds the key/value pair for one element token on the first evaluate call and caches it. The
 * key is an XmlKeyValue over the same token. The value is NullValue for a start-element-with-null
 * token. When the location cache reports children at the element's depth, the value is an object
 * of those children with the element's text added. Otherwise it is a text value that is read
 * lazily.
 */
package org.mule.weave.v2.module.xml.reader

import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.model.capabilities.EmptyLocationCapable
import org.mule.weave.v2.model.structure.KeyValuePair
import org.mule.weave.v2.model.values.wrappers.LazyValue
import org.mule.weave.v2.model.values.{KeyValuePairValue, NullValue}

class XmlKeyValuePairValue(tokenIndex: Int, locationCacheIndex: Long, pr: ParseResult, retriever: TokenValueRetriever) extends KeyValuePairValue with EmptyLocationCapable {

  var kvpCache: KeyValuePair = _

  override def evaluate(implicit ctx: EvaluationContext): KeyValuePair = {
    if(kvpCache == null) {
      val token = pr.tokens(tokenIndex)
      val key = new XmlKeyValue(tokenIndex, token, retriever)
      val depth = XmlTokenHelper.getDepth(token)
      kvpCache = if(XmlTokenHelper.isStartElementWithNull(token)) {
        KeyValuePair(key, NullValue)
      } else {
        if (pr.locationCaches.hasChildren(locationCacheIndex, depth)) {
          val (firstIdx, lastIdx) = pr.locationCaches.getFirstAndLastChildren(locationCacheIndex, depth)
          // The children live one level deeper than this element
          val objectValue = new XmlObjectValue(depth + 1, firstIdx, lastIdx, pr, retriever)
          val (text, isCdata) = retriever.readText(tokenIndex)
          val objectSeqWithTextField = XmlReaderHelper.createObjectSeqWithText(objectValue, text, isCdata)
          KeyValuePair(key, objectSeqWithTextField)
        } else {
          // The text is read only when this value is forced. nullValueOn turns whitespace-only
          // text (blank option) or empty text (empty option) into NullValue. For example, "  "
          // becomes null under the blank option but stays a string under the empty option.
          val stringValue = LazyValue(() => {
            val (text, isCdata) = retriever.readText(tokenIndex)
            pr.settings.nullValueOn match {
              case Some(InMemoryXmlReader.BLANK_OPTION) if (text.trim().isEmpty) =>
                NullValue
              case Some(InMemoryXmlReader.EMPTY_OPTION) if (text.isEmpty) =>
                NullValue
              case _ =>
                XmlReaderHelper.toStringValue(text, isCdata)
            }
          })
          KeyValuePair(key, stringValue)
        }
      }
    }
    kvpCache
  }

  override def materialize(implicit ctx: EvaluationContext): KeyValuePairValue = this
}
