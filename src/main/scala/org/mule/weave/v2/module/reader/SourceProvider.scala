package org.mule.weave.v2.module.reader

import java.io.{ByteArrayInputStream, File, FileInputStream, InputStream}
import java.nio.charset.{Charset, StandardCharsets}
import java.nio.file.Files

import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.parser.module.MimeType

/**
 * Where a reader takes its input from: a text, a stream or a file, with its charset and, when
 * known, its mime type.
 */
trait SourceProvider {

  def charset: Charset

  def mimeType: Option[MimeType]

  def asInputStream(implicit ctx: EvaluationContext): InputStream

  /**
   * The whole input, for readers that go back and forth in it.
   */
  def bytes(implicit ctx: EvaluationContext): Array[Byte]
}

case class StringSourceProvider(content: String, mimeType: Option[MimeType] = None) extends SourceProvider {
  override def charset: Charset = StandardCharsets.UTF_8

  override def asInputStream(implicit ctx: EvaluationContext): InputStream = new ByteArrayInputStream(bytes)

  override def bytes(implicit ctx: EvaluationContext): Array[Byte] = content.getBytes(charset)
}

/**
 * The stream is read at most once: asked for its bytes, it keeps them.
 */
class InputStreamSourceProvider(inputStream: InputStream, val charset: Charset, val mimeType: Option[MimeType]) extends SourceProvider {
  private var buffered: Array[Byte] = _

  override def asInputStream(implicit ctx: EvaluationContext): InputStream = {
    if (buffered == null) ctx.registerCloseable(inputStream) else new ByteArrayInputStream(buffered)
  }

  override def bytes(implicit ctx: EvaluationContext): Array[Byte] = {
    if (buffered == null) {
      buffered = inputStream.readAllBytes()
      inputStream.close()
    }
    buffered
  }
}

case class FileSourceProvider(file: File, charset: Charset, mimeType: Option[MimeType]) extends SourceProvider {
  override def asInputStream(implicit ctx: EvaluationContext): InputStream = ctx.registerCloseable(new FileInputStream(file))

  override def bytes(implicit ctx: EvaluationContext): Array[Byte] = Files.readAllBytes(file.toPath)
}

object SourceProvider {

  def apply(content: String): SourceProvider = StringSourceProvider(content)

  def apply(inputStream: InputStream, charset: Charset): SourceProvider = new InputStreamSourceProvider(inputStream, charset, None)

  def apply(inputStream: InputStream, charset: Charset, mimeType: MimeType): SourceProvider = new InputStreamSourceProvider(inputStream, charset, Option(mimeType))

  def apply(file: File, charset: Charset): SourceProvider = FileSourceProvider(file, charset, None)

  def apply(file: File, charset: Charset, mimeType: MimeType): SourceProvider = FileSourceProvider(file, charset, Option(mimeType))
}
