package uts.sdk.modules.binaryFileWriter

import io.dcloud.uts.UTSObject

/**
 * success, path and size are set on success, error on failure.
 */
open class WriteDocFileResult (
  var success: Boolean? = null,
  var path: String? = null,
  var size: Number? = null,
  var error: String? = null,
) : UTSObject()
