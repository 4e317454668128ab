/*
 * Serializes an object as a URL-encoded form. Each entry becomes key=value, an array value repeats
 * its key once per element, and pairs are joined with "&". Keys and values are coerced to strings
 * and encoded with the settings' charset. The text then goes through a lazily created buffered
 * writer over the output stream.
 */
package org.mule.weave.v2.module.urlencoded

import java.io.OutputStream
import java.net.URLEncoder

import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.model.structure.{ArraySeq, ObjectSeq}
import org.mule.weave.v2.model.types._
import org.mule.weave.v2.model.values.Value
import org.mule.weave.v2.module.DataFormat
import org.mule.weave.v2.module.writer._

class UrlEncodedWriter(os: OutputStream, val settings: UrlEncodedWriterSettings)(implicit ctx: EvaluationContext) extends Writer {

  lazy val writer: BufferedIOWriter = BufferedIOWriter(os, settings.charset(), settings.bufferSize)

  override protected def doWriteValue(v: Value[_])(implicit ctx: EvaluationContext): Unit = {
    // Any input is first coerced to an object, so values that cannot become objects fail here.
    writeObject(ObjectType.coerce(v))
  }

  def writeObject(value: Value[ObjectSeq])(implicit ctx: EvaluationContext): Unit = {
    val objectSeq = value.evaluate
    // Tracks whether any pair has been written, so "&" goes only between pairs. For example, {a:
    // [1, 2], b: 3} gives a=1&a=2&b=3, and a key whose value is an empty array writes nothing.
    var first: Boolean = true
    objectSeq.toIterator.foreach({ kv =>
      val arraySeq: ArraySeq = values(kv._2)
      arraySeq.toIterator.foreach({
        value =>
          if (!first) {
            writer.write("&")
          } else {
            first = false
          }
          writePair(kv._1, value)
      })
    })
  }

  // Array values produce one pair per element; anything else is a single pair
  private def values(value: Value[_])(implicit ctx: EvaluationContext): ArraySeq = {
    if (value.valueType.isInstanceOf(ArrayType)) {
      ArrayType.coerce(value).evaluate
    } else {
      ArraySeq(Seq(value))
    }
  }

  private def writePair(key: Value[_], value: Value[_])(implicit ctx: EvaluationContext): Unit = {
    // URLEncoder turns spaces into "+" and escapes other reserved characters using the configured
    // charset.
    writer.write(URLEncoder.encode(StringType.coerce(key).evaluate.toString, settings.charset().name()))
    // A null value writes only the encoded key with no "=", so {a: null} gives "a".
    if (!value.valueType.isInstanceOf(NullType)) {
      writer.write("=")
      writer.write(URLEncoder.encode(StringType.coerce(value).evaluate.toString, settings.charset().name()))
    }
  }

  override def result: Any = os

  override def close(): Unit = writer.close()

  override def flush(): Unit = writer.flush()

  override def dataFormat: Option[DataFormat[_, _]] = Some(new UrlEncodedDataFormat())
}

object UrlEncodedWriter {
  def apply(tp: TargetProvider, settings: UrlEncodedWriterSettings)(implicit ctx: EvaluationContext): UrlEncodedWriter = new UrlEncodedWriter(tp.asOutputStream, settings)
}
