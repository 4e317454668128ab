package org.mule.weave.v2.module.reader

import org.mule.weave.v2.model.values.Value
import org.mule.weave.v2.module.DataFormat
import org.mule.weave.v2.module.option.Settings
import org.mule.weave.v2.parser.location.Location

/**
 * Reads an input into a value.
 */
trait Reader {

  def settings: Settings

  def dataFormat: Option[DataFormat[_, _]]

  protected def doRead(name: String): Value[_]

  /**
   * @param name the name of the input, used in locations and errors
   */
  def read(name: String): Value[_] = doRead(name)

  def setOption(location: Location, settingName: String, value: Any): Unit = settings.setOption(settingName, value)
}

trait SourceProviderAwareReader extends Reader {
  def sourceProvider: SourceProvider
}
