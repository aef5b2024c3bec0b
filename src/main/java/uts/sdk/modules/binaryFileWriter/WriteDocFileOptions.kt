/*
 * Typed options for writeDocFile: target file name and Base64 data.
 */
package uts.sdk.modules.binaryFileWriter

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class WriteDocFileOptions (
  @JsonNotNull
  var fileName: String,
  @JsonNotNull
  var data: String,
) : UTSObject()
