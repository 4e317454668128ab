/*
 * Defines the CSV options, their defaults and the mutable fields those options fill.
 * loadSettingsOptions declares each option by name. writeSettingsValue then stores each value into
 * the field of the same name. The writer and reader subclasses extend both steps and hand any name
 * they don't handle to their parent. The character predicates read those fields to decide which
 * characters count as structure and must be escaped.
 */
package org.mule.weave.v2.module.core.csv.reader.parser

import org.mule.weave.v2.module.DataFormat
import org.mule.weave.v2.module.core.csv.reader.parser.Constants.DEFAULT_ESCAPE_CHARACTER
import org.mule.weave.v2.module.core.csv.reader.parser.Constants.DEFAULT_QUOTE_CHARACTER
import org.mule.weave.v2.module.core.csv.reader.parser.Constants.DEFAULT_SEPARATOR
import org.mule.weave.v2.module.core.csv.reader.parser.Constants.NO_ESCAPE_CHARACTER
import org.mule.weave.v2.module.core.csv.reader.parser.Constants.NO_QUOTE_CHARACTER
import org.mule.weave.v2.module.option.BooleanModuleOption
import org.mule.weave.v2.module.option.CharModuleOption
import org.mule.weave.v2.module.option.IntModuleOption
import org.mule.weave.v2.module.option.ModuleOption
import org.mule.weave.v2.module.option.ModuleOption.toTuple
import org.mule.weave.v2.module.option.Settings
import org.mule.weave.v2.module.option.StringModuleOption
import org.mule.weave.v2.module.reader.ConfigurableDeferred
import org.mule.weave.v2.module.reader.ConfigurableStreaming
import org.mule.weave.v2.module.writer.ConfigurableEncoding

class CSVSettings extends Settings {

  var separator: Char = _
  /**
   * Starts as the char-0 marker rather than the option default, so until a value is written
   * isQuoteChar('"') is false and only a char-0 input matches.
   */
  var quote: Char = NO_QUOTE_CHARACTER
  var escape: Char = NO_ESCAPE_CHARACTER
  var header: Boolean = _
  var ignoreEmptyLine: Boolean = _
  var headerLineNumber: Int = _
  var bodyStartLineNumber: Int = _

  /**
   * Merges the parent's options with the CSV ones; because the CSV map is on the right of ++, any
   * same-named parent option is replaced.
   */
  override def loadSettingsOptions(): Map[String, ModuleOption] = {
    super.loadSettingsOptions() ++ Map(
      CharModuleOption("separator", DEFAULT_SEPARATOR, descriptionUrl = "data-format/csv/separator.asciidoc"),
      CharModuleOption("quote", DEFAULT_QUOTE_CHARACTER, descriptionUrl = "data-format/csv/quote.asciidoc", canBeNull = true),
      CharModuleOption("escape", DEFAULT_ESCAPE_CHARACTER, descriptionUrl = "data-format/csv/escape.asciidoc", canBeNull = true),
      BooleanModuleOption("header", default = true, descriptionUrl = "data-format/csv/header.asciidoc"),
      BooleanModuleOption("ignoreEmptyLine", default = true, descriptionUrl = "data-format/csv/ignoreEmptyLine.asciidoc"),
      IntModuleOption("headerLineNumber", 0, descriptionUrl = "data-format/csv/headerLineNumber.asciidoc"),
      IntModuleOption("bodyStartLineNumber", 0, descriptionUrl = "data-format/csv/bodyStartLineNumber.asciidoc")
    )
  }

  /**
   * Routes a value by option name and casts it to the field's type. Names not listed fall through
   * to the parent, so every override in a subclass must end by delegating the same way.
   */
  override protected def writeSettingsValue(settingName: String, value: Any): Unit = {
    settingName match {
      case "separator" =>
        separator = value.asInstanceOf[Char]
      case "quote" =>
        quote = value.asInstanceOf[Char]
      case "escape" =>
        escape = value.asInstanceOf[Char]
      case "header" =>
        header = value.asInstanceOf[Boolean]
      case "ignoreEmptyLine" =>
        ignoreEmptyLine = value.asInstanceOf[Boolean]
      case "headerLineNumber" =>
        headerLineNumber = value.asInstanceOf[Int]
      case "bodyStartLineNumber" =>
        bodyStartLineNumber = value.asInstanceOf[Int]
      case _ => super.writeSettingsValue(settingName, value)
    }
  }

  /**
   * Inside a quoted field, separators and line endings are literal text, so only the quote and
   * escape characters need escaping.
   */
  def requiresEscapeInQuoted(char: Char) = {
    this.isQuoteChar(char) || this.isEscapeChar(char)
  }

  /**
   * Example with separator ',' and quote '"': in the value a,b the ',' returns true, so the value
   * cannot be written bare.
   */
  def requiresEscape(char: Char) = {
    this.isQuoteChar(char) || this.isColumnSeparator(char) || this.isLineEnding(char) || this.isEscapeChar(char)
  }

  /**
   * CR and LF are tested separately, so a CRLF pair gives two matches.
   */
  def isLineEnding(c: Char): Boolean = c == '\n' || c == '\r'

  def isQuoteChar(c: Char): Boolean = quote == c

  def isColumnSeparator(c: Char): Boolean = separator == c

  def isEscapeChar(c: Char): Boolean = escape == c

}

class CSVWriterSettings(val dataFormat: DataFormat[_, _]) extends CSVSettings with ConfigurableEncoding with ConfigurableDeferred {

  var quoteValues: Boolean = _
  var quoteHeader: Boolean = _
  var lineSeparator: String = _

  /**
   * Each + adds one option; a later entry with the same name replaces an earlier one.
   */
  override def loadSettingsOptions(): Map[String, ModuleOption] = {
    super.loadSettingsOptions() +
      BooleanModuleOption("quoteValues", default = false, descriptionUrl = "data-format/csv/quoteValues.asciidoc") +
      StringModuleOption("lineSeparator", System.lineSeparator(), descriptionUrl = "data-format/csv/lineSeparator.asciidoc") +
      BooleanModuleOption("quoteHeader", default = false, descriptionUrl = "data-format/csv/quoteHeader.asciidoc")
  }

  /**
   * Unmatched names pass to CSVSettings and then to its parent.
   */
  override protected def writeSettingsValue(settingName: String, value: Any): Unit = {
    settingName match {
      case "quoteValues" =>
        quoteValues = value.asInstanceOf[Boolean]
      case "lineSeparator" =>
        lineSeparator = value.asInstanceOf[String]
      case "quoteHeader" =>
        quoteHeader = value.asInstanceOf[Boolean]
      case _ => super.writeSettingsValue(settingName, value)
    }
  }
}

/**
 * The reader keeps all the shared CSV options and adds only streaming configuration.
 */
class CSVReaderSettings extends CSVSettings with ConfigurableStreaming

object Constants {
  val DEFAULT_SEPARATOR = ','
  val DEFAULT_QUOTE_CHARACTER = '"'
  val DEFAULT_ESCAPE_CHARACTER = '\\'
  /**
   * Char 0 marks "no quote" and "no escape", so the matching predicates are true only for a
   * literal char-0 input.
   */
  val NO_QUOTE_CHARACTER = 0.toChar
  val NO_ESCAPE_CHARACTER = 0.toChar
  val DEFAULT_LINE_END: String = "\n"
}
