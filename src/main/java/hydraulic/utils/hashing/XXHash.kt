/*
 * Computes 64-bit xxHash fingerprints of files and strings as 16-character zero-padded lowercase
 * hex. A file is split into 16 MB chunks, and each chunk is hashed on its own, in parallel only on
 * the default file system. The per-chunk hashes are packed in chunk order into one byte array, and
 * that array is hashed again. Progress, when a tracker is given, is reported per chunk through a
 * shared emitter.
 */
package hydraulic.utils.hashing

import dev.progress4j.api.ProgressReport
import dev.progress4j.utils.ProgressEmitter
import hydraulic.utils.concurrency.safeParallelStream
import java.lang.invoke.MethodHandles
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.file.FileSystems
import java.nio.file.Path
import kotlin.io.path.fileSize
import kotlin.io.path.inputStream
import kotlin.io.path.isRegularFile
import kotlin.io.path.name
import kotlin.math.ceil

fun Path.fingerprint(progressTracker: ProgressReport.Tracker? = null): String {
    require(isRegularFile()) { "fingerprint called on non-file path: $this" }
    val chunkSize = (1 shl 24) //16 MB
    // Rounds up, so a 40 MB file gives ceil(40/16) = 3 chunks, and the progress total is 48 MB. An
    // empty file gives 0 chunks, and the final hash is taken over an empty buffer.
    val chunkCount = ceil(fileSize().toDouble().div(chunkSize)).toInt()
    val emitter = progressTracker?.let {
        ProgressEmitter(
            ProgressReport.create(
                "Fingerprinting $name",
                chunkSize.toLong() * chunkCount,
                0,
                ProgressReport.Units.BYTES,
            ),
            progressTracker
        )
    }
    // Stream.toList keeps encounter order, so the result does not depend on which chunk finishes
    // first. ByteBuffer writes each long big-endian by default.
    return (0 until chunkCount)
        .toList()
        .let { if (fileSystem == FileSystems.getDefault()) it.safeParallelStream() else it.stream() }
        .map { chunkHash(chunkSize, emitter, it) }
        .toList()
        .fold(ByteBuffer.allocate(Long.SIZE_BYTES * chunkCount)) { buffer, hash -> buffer.apply { putLong(hash.toLong()) } }
        .array()
        .let { xxhash64(it) }
        .toString(16)
        .padStart(16, '0')
}

/**
 * Kotlin's toByteArray encodes as UTF-8, so equal strings always give equal fingerprints.
 */
fun String.fingerprint(): String =
    xxhash64(toByteArray()).toString(16).padStart(16, '0')

// 64-bit xxHash of input[offset, offset + length), reading little-endian words unsigned; the length hashed is mixed in.
@JvmOverloads
fun xxhash64(input: ByteArray, offset: Int = 0, length: Int = input.size, seed: Long = 0L): ULong {
    var h64: Long
    var off = offset
    var len = length.toLong()
    // Inputs of 32 bytes or more are consumed in 32-byte stripes, one 8-byte word into each of
    // four accumulators.
    if (len >= 32) {
        var v1 = seed + P1 + P2
        var v2 = seed + P2
        var v3 = seed
        var v4 = seed - P1
        do {
            v1 = (v1 + (LONG_HANDLE.get(input, off) as Long)
                .times(P2))
                .rotateLeft(31)
                .times(P1)
            v2 = (v2 + (LONG_HANDLE.get(input, off + 8) as Long)
                .times(P2))
                .rotateLeft(31)
                .times(P1)
            v3 = (v3 + (LONG_HANDLE.get(input, off + 16) as Long)
                .times(P2))
                .rotateLeft(31)
                .times(P1)
            v4 = (v4 + (LONG_HANDLE.get(input, off + 24) as Long)
                .times(P2))
                .rotateLeft(31)
                .times(P1)
            off += 32
            len -= 32
        } while (len >= 32)
        // The accumulators are rotated by different amounts before being summed, and then each is
        // folded into h64 again.
        h64 = v1.rotateLeft(1) + v2.rotateLeft(7) + v3.rotateLeft(12) + v4.rotateLeft(18)
        v1 = v1.times(P2).rotateLeft(31).times(P1)
        h64 = (h64 xor v1)
            .times(P1)
            .plus(P4)
        v2 = v2.times(P2).rotateLeft(31).times(P1)
        h64 = (h64 xor v2)
            .times(P1)
            .plus(P4)
        v3 = v3.times(P2).rotateLeft(31).times(P1)
        h64 = (h64 xor v3)
            .times(P1)
            .plus(P4)
        v4 = v4.times(P2).rotateLeft(31).times(P1)
        h64 = (h64 xor v4)
            .times(P1)
            .plus(P4)
    } else {
        h64 = seed + P5
    }
    // The length is added once the stripe or seed setup is done. A 45-byte input then takes one
    // stripe, one 8-byte word, one 4-byte word and one single byte.
    h64 += length.toLong()
    while (len >= 8) {
        val k1 = (LONG_HANDLE.get(input, off) as Long).times(P2)
        h64 = (h64 xor k1.rotateLeft(31).times(P1))
            .rotateLeft(27)
            .times(P1)
            .plus(P4)
        off += 8
        len -= 8
    }
    if (len >= 4) {
        h64 = (h64 xor ((INT_HANDLE.get(input, off) as Int).toUInt().toLong().times(P1))).rotateLeft(23)
            .times(P2)
            .plus(P3)
        off += 4
        len -= 4
    }
    while (len != 0L) {
        h64 = (h64 xor (input[off].toUByte().toLong().times(P5)))
            .rotateLeft(11)
            .times(P1)
        len -= 1
        off++
    }
    // The final shift, xor and multiply steps spread every input bit across the whole result.
    h64 = (h64 xor (h64 ushr 33)).times(P2)
    h64 = (h64 xor (h64 ushr 29)).times(P3)
    return (h64 xor (h64 ushr 32)).toULong()
}

/**
 * Each call opens its own stream, so parallel calls share only the emitter. The last chunk may
 * read fewer than chunkSize bytes, yet the progress step is still chunkSize, which matches the
 * rounded-up total.
 */
private fun Path.chunkHash(
    chunkSize: Int,
    emitter: ProgressEmitter?,
    i: Int
): ULong =
    inputStream().use {
        it.skip(i.toLong() * chunkSize)
        it.readNBytes(chunkSize)
    }
        .let { xxhash64(it, 0, it.size) }
        .also { emitter?.increment(chunkSize) }

/**
 * These view handles read multi-byte words straight out of the byte array at any offset, in
 * little-endian order.
 */
private val LONG_HANDLE = MethodHandles.byteArrayViewVarHandle(LongArray::class.java, ByteOrder.LITTLE_ENDIAN)
private val INT_HANDLE = MethodHandles.byteArrayViewVarHandle(IntArray::class.java, ByteOrder.LITTLE_ENDIAN)

private const val P1 = -7046029288634856825L
private const val P2 = -4417276706812531889L
private const val P3 = 0x1656_67b1_9e37_79f9L
private const val P4 = -8796714831421723037L
private const val P5 = 0x27d4_eb2f_1656_67c5L
