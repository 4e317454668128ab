/*
 * Represents a JSON null token as a null value that evaluates to null and carries no location.
 */
package org.mule.weave.v2.module.core.json.reader.indexed

import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.model.capabilities.EmptyLocationCapable
import org.mule.weave.v2.model.values.NullValue

class JsonNull(val token: Array[Long]) extends JsonValue with NullValue with EmptyLocationCapable {
 override def evaluate(implicit ctx: EvaluationContext): Null = null
}
