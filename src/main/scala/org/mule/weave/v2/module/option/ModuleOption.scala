package org.mule.weave.v2.module.option

import scala.language.implicitConversions

/**
 * An option of a reader or writer: its name, its default, and how a value given as text becomes
 * the option's type.
 */
trait ModuleOption {
  def name: String

  def defaultValue: Any

  def descriptionUrl: String

  def isSecurityKind: Boolean = false

  def convert(value: Any): Any = value
}

object ModuleOption {
  implicit def toTuple(option: ModuleOption): (String, ModuleOption) = (option.name, option)
}

case class BooleanModuleOption(name: String, default: Boolean, descriptionUrl: String = "") extends ModuleOption {
  override def defaultValue: Any = default

  override def convert(value: Any): Any = value match {
    case text: String => text.toBoolean
    case other => other
  }
}

/**
 * When canBeNull, a null or empty value stands for "no character", the NUL char.
 */
case class CharModuleOption(name: String, default: Char, descriptionUrl: String = "", canBeNull: Boolean = false) extends ModuleOption {
  override def defaultValue: Any = default

  override def convert(value: Any): Any = value match {
    case null | "" if canBeNull => 0.toChar
    case text: String if text.length == 1 => text.charAt(0)
    case text: String => throw new IllegalArgumentException(s"Option `$name` takes one character but got `$text`")
    case other => other
  }
}

case class IntModuleOption(name: String, default: Int, descriptionUrl: String = "") extends ModuleOption {
  override def defaultValue: Any = default

  override def convert(value: Any): Any = value match {
    case text: String => text.trim.toInt
    case other => other
  }
}

case class StringModuleOption(name: String, default: String, descriptionUrl: String = "") extends ModuleOption {
  override def defaultValue: Any = default

  override def convert(value: Any): Any = String.valueOf(value)
}
