package org.mule.weave.v2.module.core.multipart

import org.mule.weave.v2.module.option.Settings

/**
 * The multipart reader has no options.
 */
class MultiPartReaderSettings extends Settings

/**
 * The multipart writer has no options.
 */
class MultiPartWriterSettings extends Settings
