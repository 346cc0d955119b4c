/*
 * Unit tests for Utils. They check that unzipping refuses an entry whose path leaves the target
 * folder, that read normalises line endings and drops the final newline, and that delete removes a
 * whole tree and returns false when nothing is there.
 */
package com.syvemex.shellapp

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

import java.io.File

class UtilsTest {
    @get:Rule
    val tmp = TemporaryFolder()

    @Test
    fun unZipRefusesAnEntryThatLeavesTheFolder() {
        val zip = tmp.newFile("res.zip")
        // "../evil.txt" would land beside out in the temporary root. The unzip must return false,
        // and that file must not exist.
        zip.writeBytes(TestApp.zip(mapOf("a.txt" to byteArrayOf(1), "../evil.txt" to byteArrayOf(2))))
        val out = tmp.newFolder("out")
        assertFalse(Utils.unZipFileDir(zip, out))
        assertFalse(File(tmp.root, "evil.txt").exists())
    }

    @Test
    fun readJoinsLinesWithoutTheTrailingNewline() {
        val file = tmp.newFile()
        file.writeText("a\r\nb\n")
        assertEquals("a\nb", Utils.read(file))
    }

    @Test
    fun deleteRemovesAWholeTreeAndReportsAMissingOne() {
        val dir = tmp.newFolder("d")
        File(dir, "x/y").mkdirs()
        File(dir, "x/y/f.txt").writeText("f")
        File(dir, "g.txt").writeText("g")
        assertTrue(Utils.delete(dir))
        assertFalse(dir.exists())
        // A second delete of the now missing folder reports false.
        assertFalse(Utils.delete(dir))
    }
}
