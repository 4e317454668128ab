/*
 * Exposes ModuleNumberFunctionValue as the only overload in ModFunctionValue.value.
 */
package org.mule.weave.v2.module.core.functions.math

object ModFunctionValue {
  val value = Seq(ModuleNumberFunctionValue)
}
