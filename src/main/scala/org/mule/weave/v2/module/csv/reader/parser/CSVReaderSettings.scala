/*
 * Combines the shared CSV parsing settings with the configurable streaming flag that the reader
 * checks.
 */
package org.mule.weave.v2.module.csv.reader.parser

import org.mule.weave.v2.module.core.csv.reader.parser.CSVSettings
import org.mule.weave.v2.module.reader.ConfigurableStreaming

class CSVReaderSettings extends CSVSettings with ConfigurableStreaming {

}
