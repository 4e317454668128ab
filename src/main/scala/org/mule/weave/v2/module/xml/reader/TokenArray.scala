/*
 * Stores fixed-size tokens of longsPerToken longs each, laid end to end in one growable long
 * array, so token i starts at slot i * longsPerToken. Reads copy a token out into a fresh array,
 * and close and clear go straight to the backing array.
 */
package org.mule.weave.v2.module.xml.reader

import java.io.Closeable

import org.mule.weave.v2.module.reader.DefaultLongArray

/**
  * An append only long array specialized for storing tokens
  *
  */
class TokenArray(longsPerToken: Int = 2) extends Closeable {

  private val longArrays = new DefaultLongArray()

  /**
    * O(n)
    *
    * @param token the token to append
    * @return the same array with the token added
    */
  def +=(token: Array[Long]): TokenArray = {
    // Appends every long in the given array, so each token must hold exactly longsPerToken longs
    // or every later token boundary shifts.
    this.longArrays ++= token
    this
  }

  /**
    * O(n)
    *
    * @param tokens the tokens to append
    */
  def ++=(tokens: Array[Array[Long]]): Unit = {
    tokens.foreach(token => this += token)
  }

  /**
    * O(n)
    *
    * @param tokens the tokens to append
    */
  def ++=(tokens: Seq[Array[Long]]): Unit = {
    tokens.foreach(token => this += token)
  }

  /**
    * O(1)
    *
    * @param idx  the index to update
    * @param elem the token to replace
    */
  def update(idx: Long, elem: Array[Long]): Unit = {
    // With two longs per token, token 3 starts at slot 6 and fills slots 6 and 7.
    val shiftedIndex = idx * longsPerToken
    var i = 0
    while (i < longsPerToken) {
      longArrays(shiftedIndex + i) = elem(i)
      i += 1
    }
  }

  /**
    * @return how many tokens are in the array
    */
  def length: Long = {
    // Integer division: 10 stored longs at two per token give 5 tokens.
    longArrays.size / longsPerToken
  }

  /**
    * O(1)
    *
    * @param idx the index to get
    * @return the requested token
    */
  def apply(idx: Long): Array[Long] = {
    val shiftedIndex = idx * longsPerToken
    // A new array on every call, so changing the returned token leaves the stored longs untouched.
    val longs = new Array[Long](longsPerToken)
    var i = 0
    while (i < longsPerToken) {
      longs(i) = longArrays(shiftedIndex + i)
      i += 1
    }
    longs
  }

  override def close(): Unit = {
    longArrays.close()
  }

  def clear(): Unit = {
    longArrays.clear()
  }
}
