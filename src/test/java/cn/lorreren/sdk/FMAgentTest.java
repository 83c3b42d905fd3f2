/*
 * Robolectric tests call FMAgent's public entry points against a shadowed package and read back
 * what onEvent returns. Each test first shapes the app's package through app(), then calls an init
 * variant, then decodes the Base64 token as JSON to check session_id, bundle and error_init.
 * ErrorTracker is reached through static calls, so codes recorded by a test appear in its next
 * report. Rejections are checked by exception message through assertRejected.
 */
package cn.lorreren.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Bundle;
import android.util.Base64;

import cn.lorreren.sdk.exception.SdkException;
import cn.lorreren.sdk.loader.CoreLoader;
import cn.lorreren.sdk.loader.ErrorCode;
import cn.lorreren.sdk.loader.ErrorTracker;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * FMAgent as an app calls it. The native library and the core asset are absent, so every init
 * ends on onEvent's error report.
 */
@RunWith(RobolectricTestRunner.class)
public class FMAgentTest
{
    private final Context context = RuntimeEnvironment.getApplication();

    /** The app's package: PARTNER_CODE meta-data (none when null), versionCode 42, certificate 0x06. */
    private void app(String partnerCode)
    {
        // getInternalMutablePackageInfo edits the package info the shadowed PackageManager
        // returns, so the values set here are what FMAgent reads through the Context.
        PackageInfo info = shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName());
        // A fresh Bundle replaces earlier meta-data, so calling app twice in one test, as
        // initWithOptions does, drops the previous PARTNER_CODE.
        info.applicationInfo.metaData = new Bundle();
        if (partnerCode != null)
        {
            info.applicationInfo.metaData.putString("PARTNER_CODE", partnerCode);
        }
        info.versionCode = 42;
        // The one-byte certificate gives a fixed signature whose MD5 begins with a zero digit,
        // which the device check and signatureMd5KeepsLeadingZeros rely on.
        info.signatures = new Signature[]{new Signature(new byte[]{6})};
    }

    private JSONObject report() throws Exception
    {
        return new JSONObject(new String(Base64.decode(FMAgent.onEvent(context), Base64.DEFAULT)));
    }

    private static void assertRejected(String message, Runnable call)
    {
        try
        {
            // If the call returns normally, fail throws AssertionError, which the catch below does
            // not take, so the test fails.
            call.run();
            fail("no SdkException");
        }
        catch (SdkException e)
        {
            assertEquals(message, e.getMessage());
        }
    }

    @Test
    public void onEventReportsInitErrors() throws Exception
    {
        app("pc-manifest");
        // A code recorded from outside lands in the same list init fills, and ErrorTracker keeps
        // first-recorded order, so 001 comes before the 003 and 006 from init.
        ErrorTracker.record(ErrorCode.ERROR_INIT);
        FMAgent.init(context, false);

        String token = FMAgent.onEvent(context);
        // The token must be one unbroken line; any newline or space in it fails here.
        assertFalse(token.contains("\n") || token.contains(" "));
        JSONObject result = new JSONObject(new String(Base64.decode(token, Base64.DEFAULT)));
        // session_id begins with the partner code from the manifest meta-data.
        assertTrue(result.getString("session_id").startsWith("pc-manifest"));
        // bundle is the package name, an underscore and versionCode, so 42 from app() ends it with
        // "_42".
        assertEquals(context.getPackageName() + "_42", result.getString("bundle"));
        JSONObject errorInit = result.getJSONObject("error_init");
        assertEquals("[001, 003, 006]", errorInit.getString("error_code"));
        // The device field ends with "^^"-joined parts: the signature MD5, the supported ABIs in
        // list form, and the same error text getNativeMethod returns in RulesTest.
        assertTrue(errorInit.getString("device").endsWith("^^06eca1b437c7904cc3ce6546c8110110^^[" + String.join(", ", android.os.Build.SUPPORTED_ABIS) + "]^^invoke_native_method_error"));
        // The report was cleared on reading.
        assertEquals("[]", report().getJSONObject("error_init").getString("error_code"));
    }

    @Test
    public void initWithPartnerCode() throws Exception
    {
        app(null);
        // With no PARTNER_CODE meta-data, the partner code passed as an argument is enough and
        // prefixes session_id.
        FMAgent.init(context, "pc-arg", false);
        assertTrue(report().getString("session_id").startsWith("pc-arg"));
    }

    @Test
    public void initWithOptions() throws Exception
    {
        Map options = new HashMap();
        options.put("partnerCode", "pc-options");
        app(null);
        FMAgent.initWithOptions(context, false, options);
        assertTrue(report().getString("session_id").startsWith("pc-options"));

        // An empty PARTNER_CODE in meta-data makes the same call fail though options still carries
        // a partner code, while absent meta-data above let options through.
        app("");
        assertRejected("PARTNER_CODE is null", () -> FMAgent.initWithOptions(context, false, options));
    }

    @Test
    public void openLogNeverThrows()
    {
        // Neither a null context nor the true flag throws; the "TD" log check below confirms the
        // call still logged.
        FMAgent.openLog(null, false);
        FMAgent.openLog(context, true);
        assertTrue(ShadowLog.getLogsForTag("TD").stream().anyMatch(l -> l.msg.startsWith("FMAgent openLog")));
    }

    @Test
    public void checksComeInOrder() throws Exception
    {
        Map withCode = Collections.singletonMap("partnerCode", "pc");
        // Null-context calls fail on context first, except initWithOptions with an empty map,
        // whose missing partner code is reported instead.
        assertRejected("context is null", () -> FMAgent.init(null, false));
        assertRejected("context is null", () -> FMAgent.initWithOptions(null, false, withCode));
        assertRejected("PARTNER_CODE is null", () -> FMAgent.initWithOptions(null, false, new HashMap()));
        assertRejected("context is null", () -> FMAgent.init(null, "pc", false));
        assertRejected("context is null", () -> FMAgent.onEvent(null));
        app(null);
        // With a context but no meta-data, both init forms reject; a null partner code argument
        // does not count as one.
        assertRejected("PARTNER_CODE is null", () -> FMAgent.init(context, false));
        assertRejected("PARTNER_CODE is null", () -> FMAgent.init(context, null, false));
        // With no partner code set, the report adds 008.
        assertTrue(report().getJSONObject("error_init").getString("error_code").contains("008"));
    }

    @Test
    public void leftoverCoreJarIsDeleted() throws Exception
    {
        app("pc");
        // A file at the cache path under the shared jar name stands for a core jar left from an
        // earlier run.
        File jar = new File(context.getCacheDir(), new String(CoreFileNames.jarName));
        jar.getParentFile().mkdirs();
        assertTrue(jar.createNewFile());
        FMAgent.init(context, false);
        assertFalse(jar.exists());
        // After init deletes it, the report carries 007.
        assertTrue(report().getJSONObject("error_init").getString("error_code").contains("007"));
    }

    @Test
    public void signatureMd5KeepsLeadingZeros()
    {
        app("pc");
        // All 32 hex digits must come back; formatting the digest as a plain number would drop the
        // leading 0.
        assertEquals("06eca1b437c7904cc3ce6546c8110110", CoreLoader.getSignatureMd5(context));
    }
}
