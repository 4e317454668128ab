/*
 * Bundles everything a finished XML parse leaves behind: the token array, the location caches, the
 * source reader, the namespace set and the reader settings.
 */
package org.mule.weave.v2.module.xml.reader

import org.mule.weave.v2.model.structure.Namespace
import org.mule.weave.v2.module.reader.{GrowableArraySet, SourceReader}

case class ParseResult(tokens: TokenArray,
                       locationCaches: LocationCaches,
                       reader: SourceReader,
                       namespaces: GrowableArraySet[Namespace],
                       settings: XmlReaderSettings)
