/*
 * Builds and reads the two-long tokens of the indexed JSON reader. create packs a token's type,
 * depth and text length into the second long. createKey also puts a key's name hash into it, so a
 * lookup can compare hashes before it reads any key text from the input. The readers delegate to
 * IndexedJsonReaderToken. JsonTokenType gives the type codes that are stored in the top four bits.
 */
package org.mule.weave.v2.module.core.json.reader.indexed

import org.mule.weave.v2.module.json.reader.indexed.IndexedJsonReaderToken

object JsonTokenType {
  /**
   * Token types are plain Ints so that they fit the four-bit field. The codes 1 to 10 leave the
   * value 0 unused.
   */
  type JsonTokenType = Int

  val ObjectStart: JsonTokenType = 1
  val ObjectEnd: JsonTokenType = 2
  val ArrayStart: JsonTokenType = 3
  val ArrayEnd: JsonTokenType = 4
  val Key: JsonTokenType = 5
  val String: JsonTokenType = 6
  val Number: JsonTokenType = 7
  val True: JsonTokenType = 8
  val False: JsonTokenType = 9
  val Null: JsonTokenType = 10
}

/**
 * A token is two longs: the offset of its text in the input, then its type (4 bits), depth (14
 * bits), key name hash (14 bits) and the length of its text (32 bits), from the top bit down.
 */
object JsonTokenHelper {

  val TOKEN_TYPE_RIGHT_BITS = 60
  val DEPTH_RIGHT_BITS = 46
  val HASH_RIGHT_BITS = 32

  val MASK_TOKEN_TYPE: Long = 0xfL << TOKEN_TYPE_RIGHT_BITS
  val MASK_DEPTH: Long = 0x3fffL << DEPTH_RIGHT_BITS
  val MASK_HASH: Long = 0x3fffL << HASH_RIGHT_BITS
  val MASK_VALUE_LEN: Long = 0xffffffffL
  /**
   * Keys and values share the same 32-bit length field.
   */
  val MASK_KEY_LEN: Long = MASK_VALUE_LEN

  def create(tokenType: JsonTokenType.JsonTokenType, depth: Int, offset: Long, length: Long): Array[Long] = {
    // The type is not masked, because any code up to 15 fits above bit 60. The depth is masked to
    // 14 bits, so depth 3 becomes 3L << 46, and a depth of 16384 or more wraps. The length is cut
    // to its low 32 bits. The hash bits stay zero here.
    Array(offset, (tokenType.toLong << TOKEN_TYPE_RIGHT_BITS) | ((depth.toLong << DEPTH_RIGHT_BITS) & MASK_DEPTH) | (length & MASK_VALUE_LEN))
  }

  def createKey(keyName: String, tokenType: JsonTokenType.JsonTokenType, depth: Int, offset: Long, length: Long): Array[Long] = {
    val token = create(tokenType, depth, offset, length)
    // The hash fills bits 32 to 45, which create leaves empty.
    token(1) |= nameHash(keyName).toLong << HASH_RIGHT_BITS
    token
  }

  /**
   * Keeps the low 14 bits of String.hashCode, which gives a value from 0 to 16383. For example,
   * "a" hashes to 97, and 97 & 0x3fff is 97. Different names can share a hash, so a match must
   * still compare the names.
   */
  def nameHash(name: String): Int = name.hashCode & (MASK_HASH >>> HASH_RIGHT_BITS).toInt

  /**
   * The lengths 4, 5 and 4 are the text lengths of true, false and null.
   */
  def createTrue(depth: Int, offset: Long): Array[Long] = create(JsonTokenType.True, depth, offset, 4)

  def createFalse(depth: Int, offset: Long): Array[Long] = create(JsonTokenType.False, depth, offset, 5)

  def createNull(depth: Int, offset: Long): Array[Long] = create(JsonTokenType.Null, depth, offset, 4)

  def getOffset(token: Array[Long]): Long = IndexedJsonReaderToken.getOffset(token)

  def getTokenType(token: Array[Long]): Int = IndexedJsonReaderToken.getTokenType(token)

  def getDepth(token: Array[Long]): Int = IndexedJsonReaderToken.getDepth(token)

  def getNameHash(token: Array[Long]): Int = IndexedJsonReaderToken.getNameHash(token)

  def getKeyLength(token: Array[Long]): Long = IndexedJsonReaderToken.getKeyLength(token)

  def getValueLength(token: Array[Long]): Long = IndexedJsonReaderToken.getValueLength(token)
}
