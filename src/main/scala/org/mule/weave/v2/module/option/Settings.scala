package org.mule.weave.v2.module.option

/**
 * The options of a reader or writer. Each level adds its options in loadSettingsOptions and stores
 * their values in writeSettingsValue, passing the names it does not know to the level above.
 */
trait Settings {

  def loadSettingsOptions(): Map[String, ModuleOption] = Map()

  protected def writeSettingsValue(settingName: String, value: Any): Unit = {
    throw new IllegalArgumentException(s"Unknown option `$settingName`")
  }

  /**
   * Writes the default of every option.
   */
  def loadDefaults(): this.type = {
    loadSettingsOptions().values.foreach(option => writeSettingsValue(option.name, option.defaultValue))
    this
  }

  /**
   * Sets an option by name; a text value is converted to the option's type.
   */
  def setOption(settingName: String, value: Any): Unit = {
    loadSettingsOptions().get(settingName) match {
      case Some(option) => writeSettingsValue(settingName, option.convert(value))
      case None => throw new IllegalArgumentException(s"Unknown option `$settingName`, valid options are: ${loadSettingsOptions().keys.toSeq.sorted.mkString(", ")}")
    }
  }
}
