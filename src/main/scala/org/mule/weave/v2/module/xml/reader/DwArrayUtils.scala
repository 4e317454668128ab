/*
 * Linear search over Int arrays; indexOf returns the first matching position or -1, and contains
 * tests for that.
 */
package org.mule.weave.v2.module.xml.reader

object DwArrayUtils {

  def indexOf(arr: Array[Int], n: Int): Int = {
    var i = 0
    while (i < arr.length) {
      if (arr(i) == n)
        return i
      i += 1
    }
    -1
  }

  def contains(arr: Array[Int], n: Int): Boolean = indexOf(arr, n) != -1

}
