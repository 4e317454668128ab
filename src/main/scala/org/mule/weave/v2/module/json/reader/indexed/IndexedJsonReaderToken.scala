/*
 * Decodes JSON reader tokens stored as two longs. The first long is the offset, used whole and
 * unmasked; the second packs token type, depth, name hash and key and value lengths. Each field is
 * read by masking and then shifting right without sign, using constants from JsonTokenHelper.
 */
package org.mule.weave.v2.module.json.reader.indexed

import org.mule.weave.v2.module.core.json.reader.indexed.JsonTokenHelper._

object IndexedJsonReaderToken {

  //-------------------------------------------
  // Helpers to get values out of tokens in
  // their raw form i.e encoded as 2 64-bit longs
  //-------------------------------------------

  def getOffset(longs: Array[Long]): Long = {
    longs(0)
  }

  def getTokenType(longs: Array[Long]): Int = {
    val token = longs(1)
    ((token & MASK_TOKEN_TYPE) >>> TOKEN_TYPE_RIGHT_BITS).toInt
  }

  def getDepth(longs: Array[Long]): Int = {
    val token = longs(1)
    ((token & MASK_DEPTH) >>> DEPTH_RIGHT_BITS).toInt
  }

  def getNameHash(longs: Array[Long]): Int = {
    val token: Long = longs(1)
    ((token & MASK_HASH) >>> HASH_RIGHT_BITS).toInt
  }

  def getKeyLength(longs: Array[Long]): Long = {
    val token: Long = longs(1)
    // Key and value lengths sit in the low bits, so they are masked and need no shift.
    token & MASK_KEY_LEN
  }

  def getValueLength(longs: Array[Long]): Long = {
    val token = longs(1)
    token & MASK_VALUE_LEN
  }

}
