package org.mule.weave.v2.module.core.json.reader.indexed

import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.model.structure.{KeyValuePair, ObjectSeq, QualifiedName}
import org.mule.weave.v2.model.values.{KeyValue, Value}
import org.mule.weave.v2.module.core.json.reader.indexed.JsonTokenHelper._
import org.mule.weave.v2.module.reader.SourceReader
import org.mule.weave.v2.module.xml.reader.TokenHelpers._
import org.mule.weave.v2.module.xml.reader.{LocationCaches, TokenArray}

/**
 * The members of an indexed JSON object: its keys are the entries firstLcIndex to lastLcIndex of
 * the location cache one depth below the object, and each value is the token after its key.
 */
class JsonObjectSeq(startTokenIndex: Long, firstLcIndex: Long, lastLcIndex: Long, tokens: TokenArray, locationCaches: LocationCaches,
                    input: SourceReader, inputName: String) extends ObjectSeq {

  private lazy val keysLC = locationCaches(getDepth(tokens(startTokenIndex)) + 1)

  override def apply(index: Long)(implicit ctx: EvaluationContext): KeyValuePair = {
    val lcIndex = firstLcIndex + index
    val keyTokenIndex = keysLC(lcIndex).getTokenIndex
    val keyToken = tokens(keyTokenIndex)
    val name = JsonString.unescapeChars(input.readEncodedString(getOffset(keyToken), getKeyLength(keyToken)))
    KeyValuePair(KeyValue(name), JsonValue(keyTokenIndex + 1, tokens, locationCaches, input, Some(lcIndex), inputName))
  }

  override def size()(implicit ctx: EvaluationContext): Long = lastLcIndex + 1 - firstLcIndex

  /**
   * Reads only the keys whose name hash matches.
   */
  override def allKeyValuesOf(key: Value[QualifiedName])(implicit ctx: EvaluationContext): Option[ObjectSeq] = {
    val name = key.evaluate.name
    val hash = nameHash(name)
    val found = (0L until size()).filter(index => getNameHash(tokens(keysLC(firstLcIndex + index).getTokenIndex)) == hash)
      .map(index => apply(index))
      .filter(_._1.evaluate.name == name)
    if (found.isEmpty) None else Some(ObjectSeq(found))
  }
}
