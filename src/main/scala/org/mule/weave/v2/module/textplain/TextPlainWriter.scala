/*
 * Writes one value as plain text to an output stream. Nulls produce no output; every other value
 * is coerced to a string and sent through a buffered writer that uses the settings' charset and
 * buffer size. The companion builds the writer from a target's output stream. Close and flush pass
 * straight to the buffered writer.
 */
package org.mule.weave.v2.module.textplain

import java.io.OutputStream

import org.mule.weave.v2.exception.WriterExecutionException
import org.mule.weave.v2.model.structure.BufferedCharSequence
import org.mule.weave.v2.model.types.{NullType, StringType}
import org.mule.weave.v2.model.values.Value
import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.module.DataFormat
import org.mule.weave.v2.module.reader.ConfigurableDeferred
import org.mule.weave.v2.module.writer.{BufferedIOWriter, ConfigurableEncoding, TargetProvider, Writer}

import scala.util.{Failure, Success, Try}

class TextPlainWriter(os: OutputStream, val settings: TextPlainWriterSettings)(implicit ctx: EvaluationContext) extends Writer {

  /**
   * Lazy, so the buffered writer is created on the first write, flush or close.
   */
  private lazy val writer = BufferedIOWriter(os, settings.charset(), settings.bufferSize)

  override def result: OutputStream = os

  override protected def doWriteValue(v: Value[_])(implicit ctx: EvaluationContext): Unit = v.valueType match {
    // A null value writes nothing, so the output is empty rather than the text "null".
    case valueType if valueType.isInstanceOf(NullType) =>
    case valueType =>
      // Coercion uses the value's own schema, and any failure is caught so it can be rethrown with
      // the value's location and the writer's name.
      val str = Try(StringType.withSchema(valueType.schema).coerce(v).evaluate.asInstanceOf[CharSequence])
      str match {
        case Failure(exception) =>
          throw new WriterExecutionException(v.location(), getName(), s"Text plain writer is unable to write ${v.valueType}.\nReason:\n" + exception.getMessage)
        case Success(stringValue) =>
          stringValue match {
            case str: String =>
              writer.write(str)
            // Buffered sequences are written chunk by chunk instead of being joined into one
            // string first.
            case stringValue: BufferedCharSequence =>
              stringValue.foreach { chars =>
                writer.write(chars)
              }
            case _ =>
              writer.write(stringValue.toString)
          }
      }
  }

  override def close(): Unit = writer.close()

  override def flush(): Unit = writer.flush()

  override def dataFormat: Option[DataFormat[_, _]] = Some(new TextPlainDataFormat())
}

object TextPlainWriter {
  def apply(tp: TargetProvider, settings: TextPlainWriterSettings)(implicit ctx: EvaluationContext): TextPlainWriter = new TextPlainWriter(tp.asOutputStream, settings)
}

class TextPlainWriterSettings(val dataFormat: DataFormat[_, _]) extends ConfigurableEncoding with ConfigurableDeferred
