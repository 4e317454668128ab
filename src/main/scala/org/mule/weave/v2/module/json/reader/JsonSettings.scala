/*
 * Settings for the JSON reader that add only configurable streaming.
 */
package org.mule.weave.v2.module.json.reader

import org.mule.weave.v2.module.reader.ConfigurableStreaming

class JsonSettings extends ConfigurableStreaming {

}
