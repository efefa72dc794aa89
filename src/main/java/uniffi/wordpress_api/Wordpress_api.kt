/*
 * Exposes the native add_custom function to Kotlin by binding a native library through JNA and
 * routing each call through a status check. The library is loaded on first use of
 * _UniFFILib.INSTANCE, and its contract version and a function checksum are compared with fixed
 * constants before any call goes through. Each call creates a fresh RustCallStatus and passes it
 * as the last native argument so the native side can report success, error or panic;
 * checkCallStatus then turns a non-success code into an exception. RustBuffer values handed over
 * by the native side are owned by it and are given back with rustbuffer_free once read.
 */
package uniffi.wordpress_api

import com.sun.jna.Callback
import com.sun.jna.IntegerType
import com.sun.jna.Library
import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.Structure

/**
 * Both Ints pass through FfiConverterInt unchanged, and the call runs inside rustCall, so any
 * error status surfaces as InternalException instead of a value; for example, status code 1 makes
 * the caller see InternalException("Unexpected CALL_ERROR").
 */
fun `addCustom`(`a`: Int, `b`: Int): Int {
    return FfiConverterInt.lift(
    
    rustCall() { _status ->
    _UniFFILib.INSTANCE.uniffi_wordpress_api_fn_func_add_custom(
        FfiConverterInt.lower(`a`),
        FfiConverterInt.lower(`b`),
        
        _status)
}
    )
}

/**
 * The callback's result is held but returned only after checkCallStatus passes, so on failure that
 * result is discarded and the exception is thrown instead; the check must come after the callback
 * because the native code fills the status during the call.
 */
private inline fun <U, E: Exception> rustCallWithError(
    errorHandler: CallStatusErrorHandler<E>,
    callback: (RustCallStatus) -> U  
): U {
    // A new status for each call keeps codes from earlier calls out of this one; it starts at code
    // 0, which reads as success.
    val status = RustCallStatus();
    val return_value = callback(status)
    checkCallStatus(errorHandler, status)
    return return_value
}

// Check `status` and convert the error buffer to an Exception if necessary.
internal fun <E: Exception> checkCallStatus(errorHandler: CallStatusErrorHandler<E>, status: RustCallStatus) {
    // Code 0 returns, 1 goes to the handler, 2 is a panic, and any other byte falls through to the
    // last branch.
    if (status.isSuccess()) {
        return
    } else if (status.isError()) {
        // The handler takes over error_buf; NullCallStatusErrorHandler frees it before returning
        // its exception.
        throw errorHandler.lift(status.error_buf)
    } else if (status.isPanic()) {
        // A panic may come with a message in the buffer; an empty buffer
        // falls back to a generic message.
        if (status.error_buf.len > 0) {
            // FfiConverterString.lift frees the buffer after decoding it, so the panic message
            // buffer is handed back here too.
            throw InternalException(FfiConverterString.lift(status.error_buf))
        } else {
            throw InternalException("Rust panic")
        }
    } else {
        // For example, a status code of 3 yields "Unknown rust call status: 3".
        @Suppress("UNREACHABLE")
        throw InternalException("Unknown rust call status: ${status.code}")
    }
}

/**
 * Uses NullCallStatusErrorHandler, so a code-1 status still throws, as InternalException.
 */
private inline fun <U> rustCall(crossinline callback: (RustCallStatus) -> U): U =  
    rustCallWithError(NullCallStatusErrorHandler, callback)

@Suppress("UNCHECKED_CAST")
@Synchronized
internal fun findLibraryName(componentName: String): String {
    // Setting uniffi.component.wordpress_api.libraryOverride=foo makes the loader ask JNA for
    // "foo"; without the property the default name below is used.
    val libOverride = System.getProperty("uniffi.component.$componentName.libraryOverride")
    if (libOverride != null) {
        return libOverride
    }
    return "wordpress_api"
}

/**
 * The name is resolved through findLibraryName so the override property is honoured; the reified
 * type supplies Lib::class.java, whose method names JNA binds to exported native symbols.
 */
private inline fun <reified Lib : Library> loadIndirect(componentName: String): Lib {
    return Native.load<Lib>(findLibraryName(componentName), Lib::class.java)
}

/**
 * Each method name must match an exported native symbol exactly, because JNA binds by name; a
 * trailing RustCallStatus parameter is an out-status that the native side fills.
 */
interface _UniFFILib : Library {
    companion object {
        /**
         * Kotlin's default lazy is synchronized, so loading and both checks run once and
         * concurrent first callers wait; if the initializer throws, nothing is cached and the next
         * access tries again.
         */
        internal val INSTANCE: _UniFFILib by lazy {
            loadIndirect<_UniFFILib>(componentName = "wordpress_api")
            
                .also { lib: _UniFFILib ->
                    
                    uniffiCheckContractApiVersion(lib)
                    // The contract version is checked first, then the checksum; either mismatch
                    // throws out of the initializer, so no native call is made through a library
                    // that failed a check.
                    uniffiCheckApiChecksums(lib)
                    
                    }
        }
    }
    
    /**
     * The result comes back directly as an Int; errors are reported only through the status
     * argument.
     */
    fun uniffi_wordpress_api_fn_func_add_custom(`a`: Int,`b`: Int,
    _uniffi_out_err: RustCallStatus, 
    ): Int
    /**
     * alloc, from_bytes and reserve return buffers owned by the native side; free hands one back
     * and is reached through RustBuffer.free.
     */
    fun ffi_wordpress_api_rustbuffer_alloc(`size`: Int,
    _uniffi_out_err: RustCallStatus, 
    ): RustBuffer.ByValue
    fun ffi_wordpress_api_rustbuffer_from_bytes(`bytes`: ForeignBytes.ByValue,
    _uniffi_out_err: RustCallStatus, 
    ): RustBuffer.ByValue
    fun ffi_wordpress_api_rustbuffer_free(`buf`: RustBuffer.ByValue,
    _uniffi_out_err: RustCallStatus, 
    ): Unit
    fun ffi_wordpress_api_rustbuffer_reserve(`buf`: RustBuffer.ByValue,`additional`: Int,
    _uniffi_out_err: RustCallStatus, 
    ): RustBuffer.ByValue
    
    /**
     * Each poll, cancel, free and complete set below works on an opaque Pointer handle; only
     * complete takes an out-status, and it returns a value of the type named by its suffix.
     */
    fun ffi_wordpress_api_rust_future_continuation_callback_set(
        `callback`: UniFffiRustFutureContinuationCallbackType,
    ): Unit
    /**
     * The poll argument is a USize, whose width follows the platform's size_t.
     */
    fun ffi_wordpress_api_rust_future_poll_u8(
        `handle`: Pointer,
        `uniffiCallback`: USize,
    ): Unit
    fun ffi_wordpress_api_rust_future_cancel_u8(
        `handle`: Pointer,
    ): Unit
    fun ffi_wordpress_api_rust_future_free_u8(
        `handle`: Pointer,
    ): Unit
    fun ffi_wordpress_api_rust_future_complete_u8(
        `handle`: Pointer,
    _uniffi_out_err: RustCallStatus, 
    ): Byte
    fun ffi_wordpress_api_rust_future_poll_i8(
        `handle`: Pointer,
        `uniffiCallback`: USize,
    ): Unit
    fun ffi_wordpress_api_rust_future_cancel_i8(
        `handle`: Pointer,
    ): Unit
    fun ffi_wordpress_api_rust_future_free_i8(
        `handle`: Pointer,
    ): Unit
    fun ffi_wordpress_api_rust_future_complete_i8(
        `handle`: Pointer,
    _uniffi_out_err: RustCallStatus, 
    ): Byte
    fun ffi_wordpress_api_rust_future_poll_u16(
        `handle`: Pointer,
        `uniffiCallback`: USize,
    ): Unit
    fun ffi_wordpress_api_rust_future_cancel_u16(
        `handle`: Pointer,
    ): Unit
    fun ffi_wordpress_api_rust_future_free_u16(
        `handle`: Pointer,
    ): Unit
    fun ffi_wordpress_api_rust_future_complete_u16(
        `handle`: Pointer,
    _uniffi_out_err: RustCallStatus, 
    ): Short
    fun ffi_wordpress_api_rust_future_poll_i16(
        `handle`: Pointer,
        `uniffiCallback`: USize,
    ): Unit
    fun ffi_wordpress_api_rust_future_cancel_i16(
        `handle`: Pointer,
    ): Unit
    fun ffi_wordpress_api_rust_future_free_i16(
        `handle`: Pointer,
    ): Unit
    fun ffi_wordpress_api_rust_future_complete_i16(
        `handle`: Pointer,
    _uniffi_out_err: RustCallStatus, 
    ): Short
    fun ffi_wordpress_api_rust_future_poll_u32(
        `handle`: Pointer,
        `uniffiCallback`: USize,
    ): Unit
    fun ffi_wordpress_api_rust_future_cancel_u32(
        `handle`: Pointer,
    ): Unit
    fun ffi_wordpress_api_rust_future_free_u32(
        `handle`: Pointer,
    ): Unit
    fun ffi_wordpress_api_rust_future_complete_u32(
        `handle`: Pointer,
    _uniffi_out_err: RustCallStatus, 
    ): Int
    fun ffi_wordpress_api_rust_future_poll_i32(
        `handle`: Pointer,
        `uniffiCallback`: USize,
    ): Unit
    fun ffi_wordpress_api_rust_future_cancel_i32(
        `handle`: Pointer,
    ): Unit
    fun ffi_wordpress_api_rust_future_free_i32(
        `handle`: Pointer,
    ): Unit
    fun ffi_wordpress_api_rust_future_complete_i32(
        `handle`: Pointer,
    _uniffi_out_err: RustCallStatus, 
    ): Int
    fun ffi_wordpress_api_rust_future_poll_u64(
        `handle`: Pointer,
        `uniffiCallback`: USize,
    ): Unit
    fun ffi_wordpress_api_rust_future_cancel_u64(
        `handle`: Pointer,
    ): Unit
    fun ffi_wordpress_api_rust_future_free_u64(
        `handle`: Pointer,
    ): Unit
    fun ffi_wordpress_api_rust_future_complete_u64(
        `handle`: Pointer,
    _uniffi_out_err: RustCallStatus, 
    ): Long
    fun ffi_wordpress_api_rust_future_poll_i64(
        `handle`: Pointer,
        `uniffiCallback`: USize,
    ): Unit
    fun ffi_wordpress_api_rust_future_cancel_i64(
        `handle`: Pointer,
    ): Unit
    fun ffi_wordpress_api_rust_future_free_i64(
        `handle`: Pointer,
    ): Unit
    fun ffi_wordpress_api_rust_future_complete_i64(
        `handle`: Pointer,
    _uniffi_out_err: RustCallStatus, 
    ): Long
    fun ffi_wordpress_api_rust_future_poll_f32(
        `handle`: Pointer,
        `uniffiCallback`: USize,
    ): Unit
    fun ffi_wordpress_api_rust_future_cancel_f32(
        `handle`: Pointer,
    ): Unit
    fun ffi_wordpress_api_rust_future_free_f32(
        `handle`: Pointer,
    ): Unit
    fun ffi_wordpress_api_rust_future_complete_f32(
        `handle`: Pointer,
    _uniffi_out_err: RustCallStatus, 
    ): Float
    fun ffi_wordpress_api_rust_future_poll_f64(
        `handle`: Pointer,
        `uniffiCallback`: USize,
    ): Unit
    fun ffi_wordpress_api_rust_future_cancel_f64(
        `handle`: Pointer,
    ): Unit
    fun ffi_wordpress_api_rust_future_free_f64(
        `handle`: Pointer,
    ): Unit
    fun ffi_wordpress_api_rust_future_complete_f64(
        `handle`: Pointer,
    _uniffi_out_err: RustCallStatus, 
    ): Double
    fun ffi_wordpress_api_rust_future_poll_pointer(
        `handle`: Pointer,
        `uniffiCallback`: USize,
    ): Unit
    fun ffi_wordpress_api_rust_future_cancel_pointer(
        `handle`: Pointer,
    ): Unit
    fun ffi_wordpress_api_rust_future_free_pointer(
        `handle`: Pointer,
    ): Unit
    fun ffi_wordpress_api_rust_future_complete_pointer(
        `handle`: Pointer,
    _uniffi_out_err: RustCallStatus, 
    ): Pointer
    fun ffi_wordpress_api_rust_future_poll_rust_buffer(
        `handle`: Pointer,
        `uniffiCallback`: USize,
    ): Unit
    fun ffi_wordpress_api_rust_future_cancel_rust_buffer(
        `handle`: Pointer,
    ): Unit
    fun ffi_wordpress_api_rust_future_free_rust_buffer(
        `handle`: Pointer,
    ): Unit
    fun ffi_wordpress_api_rust_future_complete_rust_buffer(
        `handle`: Pointer,
    _uniffi_out_err: RustCallStatus, 
    ): RustBuffer.ByValue
    fun ffi_wordpress_api_rust_future_poll_void(
        `handle`: Pointer,
        `uniffiCallback`: USize,
    ): Unit
    fun ffi_wordpress_api_rust_future_cancel_void(
        `handle`: Pointer,
    ): Unit
    fun ffi_wordpress_api_rust_future_free_void(
        `handle`: Pointer,
    ): Unit
    fun ffi_wordpress_api_rust_future_complete_void(
        `handle`: Pointer,
    _uniffi_out_err: RustCallStatus, 
    ): Unit
    
    /**
     * Neither takes a status argument; they are called only by the two check functions below.
     */
    fun uniffi_wordpress_api_checksum_func_add_custom(
        
    ): Short
    fun ffi_wordpress_api_uniffi_contract_version(
        
    ): Int
    
}

internal fun uniffiCheckContractApiVersion(lib: _UniFFILib) {
    // Get the bindings contract version from our ComponentInterface
    val bindings_contract_version = 24
    // Get the scaffolding contract version by calling into the dylib
    val scaffolding_contract_version = lib.ffi_wordpress_api_uniffi_contract_version()
    // For example, if the library reports 25, the values differ and loading aborts with
    // RuntimeException.
    if (bindings_contract_version != scaffolding_contract_version) {
        throw RuntimeException("UniFFI contract version mismatch: try cleaning and rebuilding your project")
    }
}

@Suppress("UNUSED_PARAMETER")
internal fun uniffiCheckApiChecksums(lib: _UniFFILib) {
    
    // The native checksum is a Short, and 43240 is above Short.MAX_VALUE (32767), so toShort()
    // wraps it to 43240 - 65536 = -22296, which is the value actually compared.
    if (lib.uniffi_wordpress_api_checksum_func_add_custom() != 43240.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    
}

// The JNA structures below take the layout of their twins in the native library.
@Structure.FieldOrder("capacity", "len", "data")
open class RustBuffer : Structure() {
    @JvmField var capacity: Int = 0
    @JvmField var len: Int = 0
    @JvmField var data: Pointer? = null

    /**
     * ByValue makes JNA pass and return the struct by value, as the native signatures declaring
     * RustBuffer.ByValue expect.
     */
    class ByValue : RustBuffer(), Structure.ByValue

    companion object {
        /**
         * Freeing goes through rustCall, so a failure while freeing also surfaces as
         * InternalException.
         */
        internal fun free(buf: RustBuffer.ByValue) = rustCall() { status ->
            _UniFFILib.INSTANCE.ffi_wordpress_api_rustbuffer_free(buf, status)
        }
    }
}

@Structure.FieldOrder("len", "data")
open class ForeignBytes : Structure() {
    /**
     * The same length and pointer pair as RustBuffer, without capacity; it is the argument type of
     * rustbuffer_from_bytes.
     */
    @JvmField var len: Int = 0
    @JvmField var data: Pointer? = null

    class ByValue : ForeignBytes(), Structure.ByValue
}

@Structure.FieldOrder("code", "error_buf")
open class RustCallStatus : Structure() {
    /**
     * error_buf starts as an empty buffer with len 0, so a panic that sets no message takes the
     * "Rust panic" branch in checkCallStatus.
     */
    @JvmField var code: Byte = 0
    @JvmField var error_buf: RustBuffer.ByValue = RustBuffer.ByValue()

    fun isSuccess(): Boolean = code == 0.toByte()
    fun isError(): Boolean = code == 1.toByte()
    fun isPanic(): Boolean = code == 2.toByte()
}

/**
 * Implementations build the exception thrown for code 1 from error_buf and take over freeing that
 * buffer.
 */
interface CallStatusErrorHandler<E> {
    fun lift(error_buf: RustBuffer.ByValue): E
}

object NullCallStatusErrorHandler : CallStatusErrorHandler<InternalException> {
    override fun lift(error_buf: RustBuffer.ByValue): InternalException {
        // The buffer's contents are dropped, so it is freed here; the caller does not free it.
        RustBuffer.free(error_buf)
        return InternalException("Unexpected CALL_ERROR")
    }
}

class InternalException(message: String) : Exception(message)

object FfiConverterInt {
    /**
     * An Int crosses JNA unchanged, so lift and lower are both the identity.
     */
    fun lift(value: Int): Int = value
    fun lower(value: Int): Int = value
}

object FfiConverterString {
    // The buffer belongs to the native library, so it is handed back once its bytes are read.
    fun lift(value: RustBuffer.ByValue): String {
        try {
            // Decodes len bytes from offset 0 as UTF-8; the !! throws when data is null, and the
            // finally frees the buffer even then. checkCallStatus calls this only when len > 0.
            return value.data!!.getByteArray(0, value.len).toString(Charsets.UTF_8)
        } finally {
            RustBuffer.free(value)
        }
    }
}

/**
 * Extending Callback lets JNA accept implementations of this interface as native function
 * pointers.
 */
interface UniFffiRustFutureContinuationCallbackType : Callback

/**
 * The width is Native.SIZE_T_SIZE and the value is unsigned, matching native size_t arguments.
 */
class USize(value: Long = 0) : IntegerType(Native.SIZE_T_SIZE, value, true) {
    /**
     * Both narrowings go through toInt and then truncate; for example, 300 gives toByte() = 44.
     */
    override fun toByte() = toInt().toByte()
    override fun toShort() = toInt().toShort()
}
