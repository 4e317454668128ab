package org.mule.weave.v2.module.writer

import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.model.values.Value
import org.mule.weave.v2.module.DataFormat
import org.mule.weave.v2.module.option.Settings
import org.mule.weave.v2.parser.location.Location

/**
 * Writes values to a target; result is what was written to, once the writer is closed.
 */
trait Writer {

  def settings: Settings

  protected def doWriteValue(v: Value[_])(implicit ctx: EvaluationContext): Unit

  def writeValue(v: Value[_])(implicit ctx: EvaluationContext): Unit = doWriteValue(v)

  def result: Any

  def close(): Unit

  def flush(): Unit

  def dataFormat: Option[DataFormat[_, _]]

  def getName(): String = dataFormat.map(_.name()).getOrElse(getClass.getSimpleName)

  def setOption(location: Location, settingName: String, value: Any): Unit = settings.setOption(settingName, value)
}

/**
 * Makes the real writer at the first write, so that options set on this one reach its settings
 * first.
 */
class DeferredWriter[S <: Settings](factory: (TargetProvider, S) => Writer, targetProvider: TargetProvider, val settings: S) extends Writer {

  private var delegate: Writer = _

  private def writer: Writer = {
    if (delegate == null) {
      delegate = factory(targetProvider, settings)
    }
    delegate
  }

  override protected def doWriteValue(v: Value[_])(implicit ctx: EvaluationContext): Unit = writer.writeValue(v)

  override def result: Any = writer.result

  override def close(): Unit = if (delegate != null) delegate.close()

  override def flush(): Unit = if (delegate != null) delegate.flush()

  override def dataFormat: Option[DataFormat[_, _]] = writer.dataFormat
}

object DeferredWriter {
  def apply[S <: Settings](factory: (TargetProvider, S) => Writer, targetProvider: TargetProvider, settings: S): DeferredWriter[S] = {
    new DeferredWriter(factory, targetProvider, settings)
  }
}
