/*
 * Command-line example that reads a file with the registered format matching a content type and
 * prints the value as an indented tree, with keys followed by a colon and array items as a dash.
 */
package org.mule.weave.v2.example

import java.io.File
import java.nio.charset.Charset

import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.model.structure.{ArraySeq, ObjectSeq}
import org.mule.weave.v2.model.values.Value
import org.mule.weave.v2.module.DataFormatManager
import org.mule.weave.v2.module.reader.SourceProvider
import org.mule.weave.v2.parser.module.MimeType

/**
 * The library's example: reads a file with the format of a mime type and prints the value as an
 * indented tree. Arguments: the file, then its mime type.
 */
object ReadFile {

  def main(args: Array[String]): Unit = {
    implicit val ctx: EvaluationContext = new EvaluationContext()
    val file = new File(args(0))
    val mimeType = MimeType.fromSimpleString(args(1))
    val dataFormat = DataFormatManager.byContentType(args(1)).getOrElse(throw new IllegalArgumentException(s"No format reads ${args(1)}"))
    // The charset is the mime type's charset parameter, else the format's default, else UTF-8; for
    // "text/csv; charset=UTF-16LE" it is UTF-16LE.
    val charset = mimeType.getCharset.orElse(dataFormat.defaultCharset.map(_.name())).getOrElse("UTF-8")
    printTree(dataFormat.reader(SourceProvider(file, Charset.forName(charset), mimeType)).read(file.getName), "")
    ctx.close()
  }

  /**
   * Each level of nesting adds two spaces to the indent.
   */
  private def printTree(value: Value[_], indent: String)(implicit ctx: EvaluationContext): Unit = value.evaluate match {
    case obj: ObjectSeq => obj.toIterator().foreach { pair =>
      println(s"$indent${pair._1.evaluate.name}:")
      printTree(pair._2, indent + "  ")
    }
    case array: ArraySeq => array.toIterator().foreach { item =>
      println(s"$indent-")
      printTree(item, indent + "  ")
    }
    // Anything that is neither object nor array prints with its toString.
    case other => println(s"$indent$other")
  }
}
