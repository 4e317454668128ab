/*
 * A reader exception for malformed CSV input, carrying its message and location.
 */
package org.mule.weave.v2.module.core.csv.exception

import org.mule.weave.v2.exception.ReaderException
import org.mule.weave.v2.parser.location.Location

class CSVParsingException(val message: String, val location: Location) extends Exception with ReaderException
