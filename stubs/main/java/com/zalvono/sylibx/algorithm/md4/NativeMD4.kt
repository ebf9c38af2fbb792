// Working replacement for the maker's MD4: the RFC 1320 message digest, in plain Kotlin.
package com.zalvono.sylibx.algorithm.md4

class NativeMD4 {
    private val state = IntArray(4)
    private val block = ByteArray(64)
    private val x = IntArray(16)
    private var count = 0L

    init {
        reset()
    }

    private fun reset() {
        state[0] = 0x67452301; state[1] = 0xefcdab89.toInt(); state[2] = 0x98badcfe.toInt(); state[3] = 0x10325476
        count = 0
    }

    fun update(input: ByteArray, offset: Int, length: Int) {
        for (i in offset until offset + length) {
            block[(count and 63).toInt()] = input[i]
            if ((++count and 63) == 0L) transform()
        }
    }

    /** The 16-byte digest of everything given so far; the digest then starts over. */
    fun digest(): ByteArray {
        val bits = count shl 3
        update(byteArrayOf(0x80.toByte()), 0, 1)
        while ((count and 63) != 56L) update(byteArrayOf(0), 0, 1)
        update(ByteArray(8) { (bits ushr (8 * it)).toByte() }, 0, 8)
        val out = ByteArray(16) { (state[it / 4] ushr (8 * (it % 4))).toByte() }
        reset()
        return out
    }

    private fun transform() {
        for (i in 0 until 16) {
            x[i] = (block[4 * i].toInt() and 0xff) or ((block[4 * i + 1].toInt() and 0xff) shl 8) or
                ((block[4 * i + 2].toInt() and 0xff) shl 16) or ((block[4 * i + 3].toInt() and 0xff) shl 24)
        }
        var a = state[0]; var b = state[1]; var c = state[2]; var d = state[3]
        for (i in 0 until 16) {
            val k = i
            val t = a + ((b and c) or (b.inv() and d)) + x[k]
            a = d; d = c; c = b; b = t.rotateLeft(R1[i % 4])
        }
        for (i in 0 until 16) {
            val k = (i % 4) * 4 + i / 4
            val t = a + ((b and c) or (b and d) or (c and d)) + x[k] + 0x5a827999
            a = d; d = c; c = b; b = t.rotateLeft(R2[i % 4])
        }
        for (i in 0 until 16) {
            val k = R3K[i]
            val t = a + (b xor c xor d) + x[k] + 0x6ed9eba1
            a = d; d = c; c = b; b = t.rotateLeft(R3[i % 4])
        }
        state[0] += a; state[1] += b; state[2] += c; state[3] += d
    }

    private companion object {
        val R1 = intArrayOf(3, 7, 11, 19)
        val R2 = intArrayOf(3, 5, 9, 13)
        val R3 = intArrayOf(3, 9, 11, 15)
        val R3K = intArrayOf(0, 8, 4, 12, 2, 10, 6, 14, 1, 9, 5, 13, 3, 11, 7, 15)
    }
}
