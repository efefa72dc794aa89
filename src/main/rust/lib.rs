//! The native core that the Kotlin bindings in uniffi.wordpress_api load through JNA. Every call
//! follows the UniFFI call contract, version 24: a panic is caught here and reported in the
//! caller's RustCallStatus, so it never unwinds into the JVM.

use std::panic::{catch_unwind, UnwindSafe};

const CALL_PANIC: i8 = 2;

/// Bytes owned by this library and handed to the caller, who gives them back to
/// ffi_wordpress_api_rustbuffer_free.
#[repr(C)]
pub struct RustBuffer {
    capacity: i32,
    len: i32,
    data: *mut u8,
}

impl RustBuffer {
    fn from_vec(v: Vec<u8>) -> Self {
        let mut v = std::mem::ManuallyDrop::new(v);
        RustBuffer { capacity: v.capacity() as i32, len: v.len() as i32, data: v.as_mut_ptr() }
    }
}

/// Filled in by each call: code 0 on success, 2 on a panic with its message in error_buf.
#[repr(C)]
pub struct RustCallStatus {
    code: i8,
    error_buf: RustBuffer,
}

fn call_with_status<R: Default>(status: &mut RustCallStatus, f: impl FnOnce() -> R + UnwindSafe) -> R {
    catch_unwind(f).unwrap_or_else(|payload| {
        let message = match payload.downcast_ref::<&str>() {
            Some(s) => s.to_string(),
            None => payload.downcast_ref::<String>().cloned().unwrap_or_default(),
        };
        status.code = CALL_PANIC;
        status.error_buf = RustBuffer::from_vec(message.into_bytes());
        R::default()
    })
}

pub fn add_custom(a: i32, b: i32) -> i32 {
    a + b
}

#[no_mangle]
pub extern "C" fn uniffi_wordpress_api_fn_func_add_custom(a: i32, b: i32, status: &mut RustCallStatus) -> i32 {
    call_with_status(status, || add_custom(a, b))
}

#[no_mangle]
pub extern "C" fn ffi_wordpress_api_rustbuffer_free(buf: RustBuffer, status: &mut RustCallStatus) {
    call_with_status(status, || {
        if !buf.data.is_null() {
            drop(unsafe { Vec::from_raw_parts(buf.data, buf.len as usize, buf.capacity as usize) });
        }
    })
}

#[no_mangle]
pub extern "C" fn ffi_wordpress_api_uniffi_contract_version() -> u32 {
    24
}

#[no_mangle]
pub extern "C" fn uniffi_wordpress_api_checksum_func_add_custom() -> u16 {
    43240
}
