/*
 * Checks the xxHash64 and fingerprint functions against fixed hash values. These cover empty,
 * short, seeded and sliced byte input, strings, files on the default and zip file systems, an
 * empty file and a directory. The class also checks the progress reports that a file fingerprint
 * sends. The tests share one byte pattern and a temporary folder.
 */
package hydraulic.utils.hashing

import dev.progress4j.api.ProgressReport
import java.io.RandomAccessFile
import java.nio.file.FileSystems
import java.nio.file.Path
import kotlin.io.path.createFile
import kotlin.io.path.writeBytes
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import org.junit.Rule
import org.junit.rules.TemporaryFolder

class XXHashTest {
    /**
     * JUnit 4 reads rules from a public getter, so the annotation targets the getter; the folder
     * is made fresh for each test.
     */
    @get:Rule
    val folder = TemporaryFolder()

    // 16 MiB + 100 bytes: two chunks, the last one partial.
    private val bytes = ByteArray((1 shl 24) + 100) { (it % 251).toByte() }

    private fun bigFile(): Path = folder.root.toPath().resolve("big.bin").apply { writeBytes(bytes) }

    @Test
    fun `xxhash64 matches reference xxHash64`() {
        // Padding keeps leading zeros, so the hash on the fox line prints as 0b242d… rather than
        // fifteen digits.
        fun hex(hash: ULong) = hash.toString(16).padStart(16, '0')
        val fox = "The quick brown fox jumps over the lazy dog".toByteArray()
        assertEquals("ef46db3751d8e999", hex(xxhash64(ByteArray(0))))
        assertEquals("44bc2cf5ad770999", hex(xxhash64("abc".toByteArray())))
        assertEquals("0b242d361fda71bc", hex(xxhash64(fox)))
        assertEquals("4c46b5e1e0def28a", hex(xxhash64("café".toByteArray(), seed = 7)))
        assertEquals("2cadff3e2881002f", hex(xxhash64(fox, 4, 15)))
    }

    @Test
    fun `string fingerprint is sixteen hex digits`() {
        assertEquals("44bc2cf5ad770999", "abc".fingerprint())
        assertEquals("032dad65d798f72e", "x49".fingerprint())
    }

    @Test
    fun `file fingerprint is the same in parallel and in a zip, and needs a file`() {
        assertEquals("cc621054f7645492", bigFile().fingerprint())
        FileSystems.newFileSystem(folder.root.toPath().resolve("big.zip"), mapOf("create" to "true")).use { zip ->
            assertEquals("cc621054f7645492", zip.getPath("big.bin").apply { writeBytes(bytes) }.fingerprint())
        }
        // An empty file gives the same hash as an empty byte array.
        assertEquals("ef46db3751d8e999", folder.root.toPath().resolve("empty").createFile().fingerprint())
        // The folder root is a directory, not a file.
        assertFailsWith<IllegalArgumentException> { folder.root.toPath().fingerprint() }
    }

    @Test
    fun `file fingerprint reports progress once a chunk`() {
        val reports = mutableListOf<ProgressReport>()
        bigFile().fingerprint { reports += it }
        // The 16777316 bytes span two 16777216-byte chunks, so completed and expectedTotal both
        // come to 33554432.
        assertEquals(listOf(1L shl 24, 1L shl 25), reports.map { it.completed })
        assertEquals(ProgressReport("Fingerprinting big.bin", 1L shl 25, 1L shl 25, ProgressReport.Units.BYTES), reports.last())
        // 2 GiB (sparse): the expected total no longer fits in an Int.
        val huge = folder.root.toPath().resolve("huge.bin")
        // 1 shl 31 is one more than Int.MAX_VALUE.
        RandomAccessFile(huge.toFile(), "rw").use { it.setLength(1L shl 31) }
        huge.fingerprint { reports += it }
        assertEquals(1L shl 31, reports.last().expectedTotal)
    }
}
