package org.mule.weave.v2.module.reader

import org.mule.weave.v2.module.option.{BooleanModuleOption, ModuleOption, Settings}
import org.mule.weave.v2.module.option.ModuleOption.toTuple

/**
 * Option `streaming`: read the input once, as the caller walks the value.
 */
trait ConfigurableStreaming extends Settings {

  var streaming: Boolean = false

  override def loadSettingsOptions(): Map[String, ModuleOption] = {
    super.loadSettingsOptions() + BooleanModuleOption("streaming", default = false)
  }

  override protected def writeSettingsValue(settingName: String, value: Any): Unit = {
    settingName match {
      case "streaming" => streaming = value.asInstanceOf[Boolean]
      case _ => super.writeSettingsValue(settingName, value)
    }
  }
}

/**
 * Marks settings whose reader or writer may be deferred; it adds no option.
 */
trait ConfigurableDeferred extends Settings
