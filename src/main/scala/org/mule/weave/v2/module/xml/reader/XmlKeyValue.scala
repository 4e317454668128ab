/*
 * Resolves an XML element's qualified name and attributes from its parsed token only when first
 * asked, calling the retriever once for each and keeping the result in a mutable field.
 */
package org.mule.weave.v2.module.xml.reader

import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.model.capabilities.EmptyLocationCapable
import org.mule.weave.v2.model.structure.{NameSeq, QualifiedName}
import org.mule.weave.v2.model.values.{KeyValue, Value}

class XmlKeyValue(tokenIndex: Int, token: Array[Long], retriever: TokenValueRetriever) extends KeyValue with EmptyLocationCapable {

  var qnameCache: QualifiedName = _
  /**
   * Only null marks this field as unread, so a None result from the retriever is cached as well
   * and not fetched again.
   */
  var attrs: Option[Value[NameSeq]] = _

  override def evaluate(implicit ctx: EvaluationContext): QualifiedName = {
    if (qnameCache == null) {
      qnameCache = retriever.readWithNS(token)
    }
    qnameCache
  }

  override def attributes(implicit ctx: EvaluationContext): Option[Value[NameSeq]] = {
    if (attrs == null) {
      attrs = retriever.readAttributes(tokenIndex)
    }
    attrs
  }
}
