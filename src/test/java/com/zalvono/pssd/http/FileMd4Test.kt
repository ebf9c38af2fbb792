/*
 * Checks that Utils.getMD4Hash of a file gives lowercase hex MD4, comparing fixed expected digests
 * for small inputs and, for a larger file, the digest NativeMD4 computes over the whole array at
 * once.
 */
package com.zalvono.pssd.http

import android.app.Application
import com.zalvono.pssd.util.Utils
import com.zalvono.sylibx.algorithm.md4.NativeMD4
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class FileMd4Test {
    @get:Rule
    val tmp = TemporaryFolder()

    private fun md4Of(file: File) = Utils.getMD4Hash(file)

    private fun fileOf(bytes: ByteArray) = tmp.newFile().apply { writeBytes(bytes) }

    @Test
    fun cachedFileHashIsRfc1320Md4() {
        // Fixed expected digests for an empty file, "abc", and eighty digits.
        assertEquals("31d6cfe0d16ae931b73c59d7e0c089c0", md4Of(fileOf(ByteArray(0))))
        assertEquals("a448017aaf21d8525fc10ae87aa6729d", md4Of(fileOf("abc".toByteArray())))
        assertEquals("e33b4ddc9c38f2199c3e7b164fcc0536", md4Of(fileOf("1234567890".repeat(8).toByteArray())))
        // 30,797 bytes, three spans of 10,240 plus a 77-byte tail, so a hash that dropped or
        // repeated a partial read would not match the one-shot digest.
        val large = ByteArray(3 * 10240 + 77) { (it * 31).toByte() }
        // Each byte becomes two lowercase hex digits, the same format getMD4Hash returns.
        val oneShot = NativeMD4().apply { update(large, 0, large.size) }.digest().joinToString("") { "%02x".format(it) }
        assertEquals(oneShot, md4Of(fileOf(large)))
    }
}
