/*
 * Checks ErrorTracker's ordered, de-duplicated code list and its describe text, and NativeEncode's
 * return values for argument shapes it handles. Codes print as three-digit strings in
 * first-recorded order.
 */
package cn.lorreren.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cn.lorreren.sdk.loader.ErrorCode;
import cn.lorreren.sdk.loader.ErrorTracker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The error list that onEvent reports, and the native wrappers with no native library loaded.
 */
@RunWith(RobolectricTestRunner.class)
public class RulesTest
{
    @Test
    public void errorTrackerKeepsEachCodeAndFirstMessageOnce()
    {
        // ErrorTracker is static, so it is cleared first to keep other tests' codes out of the
        // expected list.
        ErrorTracker.clearError();
        ErrorTracker.record(ErrorCode.ERROR_DECODE, "a", "b");
        ErrorTracker.record(ErrorCode.ERROR_SO_LOAD, "a");
        // A repeated ERROR_DECODE leaves the list unchanged, and only the first message "a" is
        // kept across all records.
        ErrorTracker.record(ErrorCode.ERROR_DECODE);
        assertEquals("[005, 001]", ErrorTracker.getErrorCode());
        assertEquals("[a]", ErrorTracker.getErrorMessages());
        assertTrue(ErrorTracker.removeCode(ErrorCode.ERROR_DECODE));
        assertEquals("[001]", ErrorTracker.getErrorCode());

        // describe always starts with a space; null gives " unknown", and a trace with no
        // cn.lorreren.sdk frame gives the space alone.
        assertEquals(" unknown", ErrorTracker.describe(null));
        Exception outside = new Exception();
        outside.setStackTrace(new StackTraceElement[]{new StackTraceElement("java.Other", "m", null, 1)});
        assertEquals(" ", ErrorTracker.describe(outside));
        // For an exception raised here, the first SDK frame goes under message and the exception's
        // toString under baused.
        assertTrue(ErrorTracker.describe(new Exception("x")).matches(" \\{message:cn\\.lorreren\\.sdk\\.RulesTest\\..*,baused:java.lang.Exception: x}"));
    }

    @Test
    public void nativeWrappersWithoutLibrary()
    {
        // Null or empty trailing arguments give ""; the two error strings appear only once
        // arguments pass, for types 7 and 4.
        assertEquals("", NativeEncode.getNativeMethod(0, (String[]) null));
        assertEquals("", NativeEncode.getNativeMethod(4, "a", ""));
        assertEquals("get_native_type_error", NativeEncode.getNativeMethod(7, "a"));
        assertEquals("invoke_native_method_error", NativeEncode.getNativeMethod(4, "a", "b"));
        // decodeDexMethod returns null for both an empty and a one-byte buffer.
        assertNull(NativeEncode.decodeDexMethod(new byte[0], 0));
        assertNull(NativeEncode.decodeDexMethod(new byte[]{1}, 0));
    }
}
