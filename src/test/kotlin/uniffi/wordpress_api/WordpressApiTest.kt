package uniffi.wordpress_api

import java.lang.reflect.Proxy
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertSame

class WordpressApiTest {
    @Test
    fun addCustomIsSummedByTheNativeLibrary() {
        assertEquals(-38, addCustom(-40, 2))
    }

    @Test
    fun aNativePanicComesBackAsInternalExceptionAndTheJvmGoesOn() {
        // Int.MAX_VALUE + 1 overflows natively, so the call panics with the message below; the
        // later call returning 5 shows the library keeps working.
        val e = assertFailsWith<InternalException> { addCustom(Int.MAX_VALUE, 1) }
        assertEquals("attempt to add with overflow", e.message)
        assertEquals(5, addCustom(2, 3))
    }

    @Test
    fun checkCallStatusTurnsEachFailureCodeIntoItsException() {
        val declared = IllegalStateException("declared error")
        val handler = object : CallStatusErrorHandler<IllegalStateException> {
            override fun lift(error_buf: RustBuffer.ByValue) = declared
        }
        fun status(code: Int) = RustCallStatus().apply { this.code = code.toByte() }
        // Code 0 returns normally, 1 throws whatever the handler lifts, 2 throws a panic
        // InternalException, and any other code reports itself as unknown.
        checkCallStatus(handler, status(0))
        assertSame(declared, assertFailsWith<IllegalStateException> { checkCallStatus(handler, status(1)) })
        assertEquals("Rust panic", assertFailsWith<InternalException> { checkCallStatus(handler, status(2)) }.message)
        assertEquals("Unknown rust call status: 3",
            assertFailsWith<InternalException> { checkCallStatus(handler, status(3)) }.message)
    }

    /**
     * Every proxied method answers by name: names ending in contract_version get version, all
     * others get checksum as a Short.
     */
    private fun libraryAnswering(version: Int, checksum: Int) = Proxy.newProxyInstance(
        javaClass.classLoader, arrayOf(_UniFFILib::class.java)
    ) { _, method, _ -> if (method.name.endsWith("contract_version")) version else checksum.toShort() } as _UniFFILib

    @Test
    fun aLibraryOfAnotherContractVersionOrChecksumIsRefused() {
        val version = assertFailsWith<RuntimeException> { uniffiCheckContractApiVersion(libraryAnswering(23, 43240)) }
        assertEquals("UniFFI contract version mismatch: try cleaning and rebuilding your project", version.message)
        val checksum = assertFailsWith<RuntimeException> { uniffiCheckApiChecksums(libraryAnswering(24, 43241)) }
        assertEquals("UniFFI API checksum mismatch: try cleaning and rebuilding your project", checksum.message)
    }
}
