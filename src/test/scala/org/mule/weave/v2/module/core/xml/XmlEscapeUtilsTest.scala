/*
 * Tests XmlEscapeUtils resolving named and numeric entities, keeping unresolvable ones verbatim,
 * unescaping BufferedText lazily in several chunks, and unescaping a bounded number of characters.
 */
package org.mule.weave.v2.module.core.xml

import org.junit.jupiter.api.Assertions.{assertEquals, assertTrue}
import org.junit.jupiter.api.Test
import org.mule.weave.v2.BufferedText
import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.model.structure.BufferedCharSequence
import org.mule.weave.v2.module.core.xml.utils.XmlEscapeUtils

class XmlEscapeUtilsTest {
  implicit val ctx: EvaluationContext = new EvaluationContext()

  @Test
  def resolvesEntities(): Unit = {
    val escaped = "a &lt; b &amp;&amp; c &gt; d &quot;x&quot; &apos;y&apos; &#65;&#x42;&#128512;"
    // &#128512; lies above U+FFFF, so it becomes a surrogate pair.
    assertEquals("a < b && c > d \"x\" 'y' AB\ud83d\ude00", XmlEscapeUtils.unescapeXml(escaped).toString)
  }

  @Test
  def keepsUnknownAndBrokenEntities(): Unit = {
    // An unknown name, a non-hex reference, a missing semicolon and a bare ampersand are all kept
    // as written.
    assertEquals("&foo; &#xZZ; &#65 &", XmlEscapeUtils.unescapeXml("&foo; &#xZZ; &#65 &").toString)
  }

  @Test
  def unescapesBufferedTextAsItIsRead(): Unit = {
    val unescaped = XmlEscapeUtils.unescapeXml(BufferedText("&lt;&#128512;x" * 20000))
    assertTrue(unescaped.isInstanceOf[BufferedCharSequence])
    // More than one chunk shows that the input was not unescaped into a single string.
    assertTrue(unescaped.asInstanceOf[BufferedCharSequence].iterator.size > 1)
    assertEquals("<\ud83d\ude00x" * 20000, unescaped.asInstanceOf[BufferedCharSequence].iterator.mkString)
  }

  @Test
  def stopsAfterTheCharactersAsked(): Unit = {
    // Starting at 0 and asking for two characters reads "a" and "&lt;"; "a" is at index 0, and the
    // semicolon at index 4 is the last index read.
    val read = XmlEscapeUtils.unescapeCharsUntilSize(0, 2, "a&lt;b")
    assertEquals("a<", read.unescaped)
    assertEquals(4, read.lastIndexRead)
  }
}
