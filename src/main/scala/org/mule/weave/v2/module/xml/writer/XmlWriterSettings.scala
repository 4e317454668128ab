/*
 * Holds the XML writer's options. loadSettingsOptions declares each accepted option name with its
 * type and default, and writeSettingsValue stores a value given for one of those names into the
 * matching field. The writer then reads these fields, and any name not matched here is passed to
 * ConfigurableInlineCloseTagWriter.
 */
package org.mule.weave.v2.module.xml.writer

import org.mule.weave.v2.module.DataFormat
import org.mule.weave.v2.module.option._
import org.mule.weave.v2.module.reader.ConfigurableDeferred
import org.mule.weave.v2.module.writer.{ConfigurableEncoding, ConfigurableSkipNullWriter, IndentableWriter}

class XmlWriterSettings(val dataFormat: DataFormat[_, _]) extends Settings
  with ConfigurableEncoding
  with ConfigurableDeferred
  with IndentableWriter
  with ConfigurableSkipNullWriter
  with ConfigurableInlineCloseTagWriter {

  override def loadSettingsOptions(): Map[String, ModuleOption] = {
    // Starts from the options declared by the parent and mixed-in traits, then adds the XML ones;
    // Map + replaces any earlier entry with the same key.
    super.loadSettingsOptions() +
      ModuleOption.toTuple(new BooleanModuleOption("escapeGT", default = false, description = "data-format/xml/escapeGT.asciidoc")) +
      ModuleOption.toTuple(new BooleanModuleOption("escapeCR", default = false, description = "data-format/xml/escapeCR.asciidoc")) +
      ModuleOption.toTuple(new BooleanModuleOption("writeDeclaration", default = true, description = "data-format/xml/writeDeclaration.asciidoc")) +
      ModuleOption.toTuple(new BooleanModuleOption("doubleQuoteInDeclaration", default = false, description = "data-format/xml/doubleQuoteInDeclaration.asciidoc")) +
      ModuleOption.toTuple(new BooleanModuleOption("writeNilOnNull", default = false, description = "data-format/xml/writeNilOnNull.asciidoc")) +
      ModuleOption.toTuple(new OptionalStringModuleOption("onInvalidChar", possibleValues = Set("base64", "ignore", Settings.none_value))) +
      ModuleOption.toTuple(new OptionalStringModuleOption("writeDeclaredNamespaces", description = "data-format/xml/writeDeclaredNamespaces.asciidoc")) +
      ModuleOption.toTuple(new OptionalStringModuleOption("defaultNamespace", description = "data-format/xml/defaultNamespace.asciidoc"))
  }

  /**
   * The Boolean fields start at the same values their options declare as defaults.
   */
  var writeDeclaration: Boolean = true
  var writeNilOnNull: Boolean = false
  var onInvalidChar: Option[String] = Some(Settings.none_value)
  var escapeCR: Boolean = false
  var doubleQuoteInDeclaration: Boolean = false
  var escapeGT: Boolean = false
  var writeDeclaredNamespaces: Option[String] = None
  var defaultNamespace: Option[String] = None

  /**
   * Names the three scopes the skip-null option accepts: elements, attributes or everywhere.
   */
  override def possibleToSkipNullsOn: List[String] = List(XmlWriter.SKIP_NULL_ON_ELEMENTS, XmlWriter.SKIP_NULL_ON_ATTRIBUTES, XmlWriter.SKIP_NULL_ON_EVERYWHERE)

  /**
   * Each cast assumes the value already has the type its option declared, Boolean or
   * Option[String].
   */
  override protected def writeSettingsValue(settingName: String, value: Any): Unit = {
    settingName match {
      case "escapeGT" =>
        escapeGT = value.asInstanceOf[Boolean]
      case "escapeCR" =>
        escapeCR = value.asInstanceOf[Boolean]
      case "writeDeclaration" =>
        writeDeclaration = value.asInstanceOf[Boolean]
      case "writeNilOnNull" =>
        writeNilOnNull = value.asInstanceOf[Boolean]
      case "doubleQuoteInDeclaration" =>
        doubleQuoteInDeclaration = value.asInstanceOf[Boolean]
      case "onInvalidChar" =>
        onInvalidChar = value.asInstanceOf[Option[String]]
      case "writeDeclaredNamespaces" =>
        writeDeclaredNamespaces = value.asInstanceOf[Option[String]]
      case "defaultNamespace" =>
        defaultNamespace = value.asInstanceOf[Option[String]]
      case _ =>
        // The explicit super[...] calls that trait's implementation directly rather than the next
        // one in linearization order.
        super[ConfigurableInlineCloseTagWriter].writeSettingsValue(settingName, value)
    }
  }

  /**
   * Documentation path reported for the skip-null option.
   */
  override def skipOnNullDescriptionUrl: String = "data-format/xml/skipNullOn.asciidoc"
}
