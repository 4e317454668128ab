/*
 * Decodes XML reader tokens packed into two longs. A trait supplies accessors that read from
 * toLongs, and companion helpers work on the raw array. The first long holds offset and depth. The
 * second holds token type, hash, namespace index and lengths, each read by masking and shifting
 * with XmlTokenHelper constants.
 */
package org.mule.weave.v2.module.xml.reader

import org.mule.weave.v2.module.IndexedReaderToken

trait IndexedXmlReaderToken extends IndexedReaderToken {

  /**
   * Each accessor delegates to the companion helpers on toLongs, so the bit layout is decoded in
   * one place.
   */
  def getTokenType: Int = IndexedXmlReaderToken.getTokenType(toLongs)

  def getNamespaceIndex: Option[Int] = IndexedXmlReaderToken.getNsIndex(toLongs)

  /**
   * Length stays abstract, unlike the other accessors, which all derive from toLongs.
   */
  def getLength: Long

  def getOffset: Long = IndexedXmlReaderToken.getOffset(toLongs)

  def get16BitHashCode: Int = IndexedXmlReaderToken.get16BitHashCode(toLongs)

  def getDepth: Int = IndexedXmlReaderToken.getDepth(toLongs)

  def isAttributeName: Boolean = getTokenType == XmlTokenType.AttributeName.id

  def isCdata: Boolean = getTokenType == XmlTokenType.Cdata.id

  def isStartElementWithNull: Boolean = getTokenType == XmlTokenType.StartElementWithNull.id

  def isStartElement: Boolean = getTokenType == XmlTokenType.StartElement.id

}

object IndexedXmlReaderToken {

  import XmlTokenHelper._
  import XmlTokenType._

  /**
   * Only attribute names and both start-element types carry a namespace index, and hasNamespace
   * checks this list linearly.
   */
  val typesWithNs = Seq(AttributeName.id, StartElement.id, StartElementWithNull.id)

  def hasNamespace(tokenTypeId: Int): Boolean = {
    typesWithNs.contains(tokenTypeId)
  }

  //-------------------------------------------
  // Helpers to get values out of tokens in
  // their raw form i.e encoded as 2 64-bit longs
  //-------------------------------------------

  def getTokenType(longs: Array[Long]): Int = {
    val token = longs(1)
    ((token & MASK_TOKEN_TYPE) >>> TOKEN_TYPE_RIGHT_BITS).toInt
  }

  def get16BitHashCode(longs: Array[Long]): Int = {
    ((longs(1) & MASK_HASH) >>> HASH_RIGHT_BITS).toInt
  }

  def getOffset(longs: Array[Long]): Long = {
    // Offset and depth share the first long and are separated by their own masks and shifts.
    val token = longs(0)
    (token & MASK_OFFSET) >>> OFFSET_RIGHT_BITS
  }

  def getLength(longs: Array[Long]): Long = longs(1) & MASK_FULL_LEN

  def getDepth(longs: Array[Long]): Int = {
    val token = longs(0)
    ((token & MASK_DEPTH) >>> DEPTH_RIGHT_BITS).toInt
  }

  def getNsIndex(longs: Array[Long]): Option[Int] = {
    val nsIndex = ((longs(1) & MASK_NS_INDEX) >>> NS_INDEX_RIGHT_BITS).toInt
    // Values from NO_NAMESPACE upwards mean the token has no namespace
    if (nsIndex < NO_NAMESPACE) {
      Some(nsIndex)
    } else {
      None
    }
  }

  /**
   * The qualified-name length and the full length both come from the low bits of the second long,
   * under different masks.
   */
  def getQnameLength(longs: Array[Long]): Long = longs(1) & MASK_QNAME_LEN

  def isStartElement(longs: Array[Long]): Boolean = {
    getTokenType(longs) == StartElement.id
  }

  def isStartElementWithNull(longs: Array[Long]): Boolean = {
    getTokenType(longs) == StartElementWithNull.id
  }

  def isAttributeName(longs: Array[Long]): Boolean = {
    getTokenType(longs) == AttributeName.id
  }

  def isCdata(longs: Array[Long]): Boolean = {
    getTokenType(longs) == Cdata.id
  }

}
