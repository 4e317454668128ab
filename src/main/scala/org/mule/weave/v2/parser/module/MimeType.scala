package org.mule.weave.v2.parser.module

/**
 * A media type such as `application/json; charset=UTF-8`.
 */
case class MimeType(mainType: String, subtype: String, parameters: Map[String, String] = Map()) {

  def getCharset: Option[String] = parameters.get("charset")

  def toStringWithoutParameters(): String = s"$mainType/$subtype"

  override def toString: String = toStringWithoutParameters() + parameters.map(parameter => s"; ${parameter._1}=${parameter._2}").mkString
}

object MimeType {

  val APPLICATION_JSON: MimeType = MimeType("application", "json")

  /**
   * A parameter value is quoted, or runs to the next `;`; a value that is itself `;` (as in
   * `separator=;`) is taken as it is.
   */
  private val Parameter = """;\s*([^=;\s]+)\s*=\s*("[^"]*"|[^;\s][^;]*|;)""".r

  def fromSimpleString(value: String): MimeType = {
    val end = if (value.contains(';')) value.indexOf(';') else value.length
    val Array(mainType, subtype) = value.substring(0, end).trim.split("/", 2)
    val parameters = Parameter.findAllMatchIn(value.substring(end))
      .map(m => m.group(1) -> m.group(2).trim.stripPrefix("\"").stripSuffix("\""))
    MimeType(mainType.trim, subtype.trim, parameters.toMap)
  }
}
