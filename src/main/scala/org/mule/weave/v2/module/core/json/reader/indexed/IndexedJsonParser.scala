/*
 * Parses JSON from a source reader by building an indexed tokenizer and returning the root value
 * it produces.
 */
package org.mule.weave.v2.module.core.json.reader.indexed

import org.mule.weave.v2.model.values.Value
import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.module.reader.SourceReader

class IndexedJsonParser(name: String, sourceReader: SourceReader)(implicit ctx: EvaluationContext) {

  def parse(): Value[_] = {
    val jsonTokenizer = new IndexedJsonTokenizer(name, sourceReader)
    jsonTokenizer.parse
  }

}
