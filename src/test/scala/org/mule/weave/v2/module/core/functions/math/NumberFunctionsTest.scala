/*
 * Checks math functions by calling the first overload of each function value with numbers parsed
 * from text and comparing the result as text.
 */
package org.mule.weave.v2.module.core.functions.math

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.model.values.NumberValue
import org.mule.weave.v2.model.values.math.Number
import org.mule.weave.v2.parser.location.UnknownLocation

class NumberFunctionsTest {
  implicit val ctx: EvaluationContext = new EvaluationContext()

  private def number(text: String) = NumberValue(Number(UnknownLocation, text))

  @Test
  def floorRoundsDown(): Unit = {
    val floor = FloorFunctionValue.value.head
    assertEquals("2", floor.evaluate(number("2.7")).evaluate.toString)
    // Floor of -2.5 is -3: it rounds toward negative infinity, not toward zero.
    assertEquals("-3", floor.evaluate(number("-2.5")).evaluate.toString)
  }

  @Test
  def integerTellsWholeNumbers(): Unit = {
    val isInteger = IntegerFunctionValue.value.head
    assertEquals(true, isInteger.evaluate(number("4")).evaluate)
    assertEquals(false, isInteger.evaluate(number("4.5")).evaluate)
  }

  @Test
  def modKeepsTheSignOfTheDividend(): Unit = {
    val mod = ModFunctionValue.value.head
    assertEquals("1", mod.evaluate(number("7"), number("3")).evaluate.toString)
    // The remainder keeps the dividend's sign: -7 mod 3 is -1, not 2.
    assertEquals("-1", mod.evaluate(number("-7"), number("3")).evaluate.toString)
    assertEquals("1.5", mod.evaluate(number("7.5"), number("2")).evaluate.toString)
    // 1E+35 is far beyond the range of a long, yet its remainder by 7 must come out exactly 5.
    assertEquals("5", mod.evaluate(number("1E+35"), number("7")).evaluate.toString)
  }
}
