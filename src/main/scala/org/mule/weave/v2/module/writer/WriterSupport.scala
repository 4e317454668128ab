package org.mule.weave.v2.module.writer

import java.io.{BufferedWriter, ByteArrayOutputStream, File, FileOutputStream, OutputStream, OutputStreamWriter}
import java.nio.charset.{Charset, StandardCharsets}

import org.mule.weave.v2.module.DataFormat
import org.mule.weave.v2.module.option.ModuleOption.toTuple
import org.mule.weave.v2.module.option.{IntModuleOption, ModuleOption, Settings, StringModuleOption}

/**
 * Writes text to a stream in a charset, through a buffer of bufferSize chars.
 */
class BufferedIOWriter(os: OutputStream, charset: Charset, bufferSize: Int) {

  private val writer = new BufferedWriter(new OutputStreamWriter(os, charset), bufferSize)

  def write(text: String): Unit = writer.write(text)

  def flush(): Unit = writer.flush()

  def close(): Unit = writer.close()
}

object BufferedIOWriter {
  def apply(os: OutputStream, charset: Charset, bufferSize: Int): BufferedIOWriter = new BufferedIOWriter(os, charset, bufferSize)
}

/**
 * Options `encoding` (the format's default charset, else UTF-8) and `bufferSize`.
 */
trait ConfigurableEncoding extends Settings {

  def dataFormat: DataFormat[_, _]

  var encoding: String = _
  var bufferSize: Int = _

  def charset(): Charset = Charset.forName(encoding)

  override def loadSettingsOptions(): Map[String, ModuleOption] = {
    super.loadSettingsOptions() +
      StringModuleOption("encoding", dataFormat.defaultCharset.getOrElse(StandardCharsets.UTF_8).name()) +
      IntModuleOption("bufferSize", 8192)
  }

  override protected def writeSettingsValue(settingName: String, value: Any): Unit = {
    settingName match {
      case "encoding" => encoding = value.asInstanceOf[String]
      case "bufferSize" => bufferSize = value.asInstanceOf[Int]
      case _ => super.writeSettingsValue(settingName, value)
    }
  }
}

/**
 * Where a writer writes: the given stream or file, else a stream in memory, which is then the
 * writer's result.
 */
case class TargetProvider(target: Option[Any]) {
  lazy val asOutputStream: OutputStream = target match {
    case Some(os: OutputStream) => os
    case Some(file: File) => new FileOutputStream(file)
    case Some(other) => throw new IllegalArgumentException(s"Unable to write to $other")
    case None => new ByteArrayOutputStream()
  }
}
