/*
 * Robolectric tests of writeDocFileByJs: each call fills a WriteDocFileOptionsJSONObject, passes a
 * named Host callback and reads the first argument of the next recorded event as a
 * WriteDocFileResult. Host is started again before each test.
 */
package uts.sdk.modules.binaryFileWriter

import example.Host
import io.dcloud.uts.UTSAndroid
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WriteDocFileTest {
    @Before
    fun host() {
        Host.start()
    }

    private fun write(fileName: String, data: String): WriteDocFileResult {
        writeDocFileByJs(WriteDocFileOptionsJSONObject().also {
            it.fileName = fileName
            it.data = data
        }, Host.callback("result"))
        // The !! fails the test if no event was recorded.
        return Host.events.poll()!!.second[0] as WriteDocFileResult
    }

    @Test
    fun writesTheDecodedBytesUnderTheDocFolder() {
        val result = write("a.bin", "aGVsbG8=")
        val file = File(Host.activity.filesDir, "doc/a.bin")
        assertEquals(true, result.success)
        assertEquals(file.absolutePath, result.path)
        // size counts the decoded bytes, five here, matching the five characters read back.
        assertEquals(5, result.size)
        assertEquals("hello", file.readText())
    }

    @Test
    fun placesFilesUnderTheFirstAppOrTheRelativePath() {
        // Once apps/app1 exists, files go under its doc folder, and a name that already starts
        // with doc/ is not nested a second time.
        File(Host.activity.filesDir, "apps/app1").mkdirs()
        assertEquals(File(Host.activity.filesDir, "apps/app1/doc/b.txt").absolutePath, write("b.txt", "eA==").path)
        assertEquals(File(Host.activity.filesDir, "apps/app1/doc/sub/c.txt").absolutePath, write("doc/sub/c.txt", "eA==").path)
    }

    @Test
    fun rejectsMissingInputAndNamesThatLeaveTheFolder() {
        assertEquals("fileName is required", write("", "eA==").error)
        assertEquals("data is required", write("a.txt", "").error)
        // Names with .., alone or as a path part, and absolute paths are refused.
        assertEquals("Invalid fileName", write("../x", "eA==").error)
        assertEquals("Invalid fileName", write("..", "eA==").error)
        assertEquals("Invalid fileName", write("/etc/x", "eA==").error)
        // Without a host activity the call fails, and success stays null rather than false.
        UTSAndroid.hostActivity = null
        val result = write("a.txt", "eA==")
        assertEquals("Cannot get activity context", result.error)
        assertNull(result.success)
    }
}
