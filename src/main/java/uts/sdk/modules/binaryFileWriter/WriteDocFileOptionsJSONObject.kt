/*
 * JSON options copied by writeDocFileByJs; reading unset lateinit fields throws.
 */
package uts.sdk.modules.binaryFileWriter

import io.dcloud.uts.UTSJSONObject

open class WriteDocFileOptionsJSONObject : UTSJSONObject() {
  lateinit var data: String
  lateinit var fileName: String
}
