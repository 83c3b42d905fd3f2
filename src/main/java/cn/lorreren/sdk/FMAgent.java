/*
 * Loads a core implementation from an app asset and forwards calls to it, and builds an error
 * report when that core is missing. openLog and each of the three init variants follow the same
 * steps. They load the native library, keep the application context and its cache directory, ask
 * CoreLoader for the core, delete the decoded jar from the cache, then delegate. The init variants
 * mark the agent initialized and drop the seeded init error code even when loading failed. onEvent
 * therefore checks inter as well, and otherwise returns a Base64 JSON token with the tracked
 * errors and device details.
 */
package cn.lorreren.sdk;

import android.content.Context;
import android.os.Build;
import android.util.Base64;

import cn.lorreren.sdk.exception.SdkException;
import cn.lorreren.sdk.loader.CoreLoader;
import cn.lorreren.sdk.loader.ErrorCode;
import cn.lorreren.sdk.loader.ErrorTracker;
import cn.lorreren.sdk.log.TdLogger;
import cn.lorreren.sdk.inter.FMInter;

import java.io.File;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FMAgent
{
    /**
     * Set only after a successful load. loadCore hands back a non-null value unchanged, so later
     * calls skip decoding, while a null value makes each call try again.
     */
    public static FMInter inter = null;
    private static Context mContext = null;
    private static String cacheDir = null;
    /**
     * Set by every init variant whether or not the core loaded. onEvent delegates only when inter
     * is also non-null.
     */
    private static boolean initialized = false;

    /**
     * Prefixes the session id in the fallback report; a null value adds code "008" to that report.
     */
    private static String partnerCode = null;

    /**
     * The library is loaded before anything calls into NativeEncode. The application context is
     * kept instead of the caller's, so a short-lived component passed in is not retained by this
     * static field.
     */
    private static void prepareCache(Context context)
    {
        NativeEncode.loadLibrary("");

        mContext = context.getApplicationContext();
        cacheDir = mContext.getCacheDir().getAbsolutePath();
    }

    /**
     * Sets the core's info, debug and error logging from addLog. A null context throws inside the
     * try, so the exception is only logged and the caller sees nothing. Unlike the init variants,
     * this does not set initialized.
     */
    public static void openLog(Context context, boolean addLog)
    {
        try
        {
            if (addLog)
            {
                TdLogger.enableAll();
            }

            if (context == null)
            {
                throw new SdkException("context is null");
            }

            prepareCache(context);
            inter = CoreLoader.loadCore(mContext, cacheDir);
            deleteCoreJar();
            inter.info(addLog);
            inter.debug(addLog);
            inter.error(addLog);
        }
        catch (Exception e)
        {
            TdLogger.error("FMAgent openLog" + ErrorTracker.describe(e), e);
        }
    }

    /**
     * The partner code comes from the manifest meta-data. Both validation exceptions are thrown to
     * the caller because they sit outside the try, while load failures are only logged.
     */
    public static void init(Context context, boolean addLog)
    {
        partnerCode = CoreLoader.getPartnerCode(context);

        if (context == null)
        {
            throw new SdkException("context is null");
        }

        if (partnerCode == null || partnerCode.length() == 0)
        {
            throw new SdkException("PARTNER_CODE is null");
        }

        try
        {
            prepareCache(context);
            inter = CoreLoader.loadCore(mContext, cacheDir);
            deleteCoreJar();
            inter.init(mContext, addLog);
        }
        catch (Exception e)
        {
            TdLogger.traceError("FMAgent init" + ErrorTracker.describe(e) + e);
        }

        // Reached even when the core failed to load above; onEvent then falls back because inter
        // stays null.
        initialized = true;
        // Drops the "000" that ErrorTracker seeds at class load, so a later fallback report lists
        // only real failures.
        ErrorTracker.removeCode(ErrorCode.ERROR_INIT);
    }

    /**
     * The manifest value wins, and options is read only when it yields null. An empty manifest
     * string is not replaced and fails at the length check. The partner code is checked before the
     * context, so a null context still reaches the options lookup first.
     */
    public static void initWithOptions(Context context, boolean addLog, Map options)
    {
        partnerCode = CoreLoader.getPartnerCode(context);
        if (partnerCode == null)
        {
            partnerCode = (String) options.get("partnerCode");
        }

        if (partnerCode == null || partnerCode.length() == 0)
        {
            throw new SdkException("PARTNER_CODE is null");
        }

        if (context == null)
        {
            throw new SdkException("context is null");
        }

        try
        {
            prepareCache(context);
            inter = CoreLoader.loadCore(mContext, cacheDir);
            deleteCoreJar();
            inter.initWithOptions(mContext, addLog, options);
        }
        catch (Exception e)
        {
            TdLogger.error("FMAgent init with options" + ErrorTracker.describe(e), e);
        }

        initialized = true;
        ErrorTracker.removeCode(ErrorCode.ERROR_INIT);
    }

    /**
     * The given code replaces the stored one before validation, so even a rejected value
     * overwrites an earlier partner code.
     */
    public static void init(Context context, String partnerCode, boolean addLog)
    {
        FMAgent.partnerCode = partnerCode;

        if (context == null)
        {
            throw new SdkException("context is null");
        }

        if (FMAgent.partnerCode == null || FMAgent.partnerCode.length() == 0)
        {
            throw new SdkException("PARTNER_CODE is null");
        }

        try
        {
            prepareCache(context);
            inter = CoreLoader.loadCore(mContext, cacheDir);
            deleteCoreJar();
            inter.init(mContext, partnerCode, addLog);
        }
        catch (Exception e)
        {
            TdLogger.traceError("FMAgent init with partner code" + ErrorTracker.describe(e) + e);
        }

        initialized = true;
        ErrorTracker.removeCode(ErrorCode.ERROR_INIT);
    }

    public static String onEvent(Context context)
    {
        if (context == null)
        {
            throw new SdkException("context is null");
        }

        if (inter != null && initialized)
        {
            return inter.onEvent(context);
        }

        // Core not available: report the collected init errors instead
        JSONObject result = new JSONObject();
        JSONObject errorInit;
        try
        {
            // For example, onEvent called with no prior init leaves partnerCode null and records
            // "008".
            if (partnerCode == null)
            {
                ErrorTracker.record(ErrorCode.ERROR_PARTNER_CODE);
            }

            errorInit = new JSONObject();

            errorInit.put("error_code", ErrorTracker.getErrorCode());
            errorInit.put("error_msg", ErrorTracker.getErrorMessages());

            String abi = null;
            // Below API 21 the two legacy ABI fields are used, and from 21 the full supported
            // list. Arrays.toString renders both as "[a, b]".
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            {
                abi = Arrays.toString(new String[]{Build.CPU_ABI, Build.CPU_ABI2});
            }
            else
            {
                abi = Arrays.toString(Build.SUPPORTED_ABIS);
            }

            // Type 6 asks native code for the CPU ABI. The " " is passed because getNativeMethod
            // returns "" when any argument is empty. If the library did not load, this yields
            // "invoke_native_method_error".
            String nativeVer = NativeEncode.getNativeMethod(6, " ");

            // Joins six fields with "^^": brand, model, API level, signing-certificate MD5, ABI
            // list and native ABI.
            errorInit.put("device", Build.BRAND + "^^" + Build.MODEL + "^^" + Build.VERSION.SDK_INT + "^^" + CoreLoader.getSignatureMd5(context) + "^^" + abi + "^^" + nativeVer);

            // Cleared after being copied into errorInit, so the next fallback report starts with
            // empty lists, including no "000".
            ErrorTracker.clearError();

            result.put("os", "Android");
            result.put("version", "2.1.4");
            SecureRandom random = new SecureRandom();
            // The partner code is followed by two random 64-bit values in hex. Leading zeros are
            // not kept, so each part has up to 16 digits and the id length varies.
            result.put("session_id", partnerCode + new BigInteger(64, random).toString(16) + new BigInteger(64, random).toString(16));
            // Holds "package_versionCode", or null when the lookup failed; org.json drops a key
            // whose value is null.
            result.put("bundle", CoreLoader.getPackageVersion(context));
            result.put("error_init", errorInit);

            // Base64.DEFAULT wraps lines; newlines and spaces are stripped so the token is a single
            // line.
            return Base64.encodeToString(result.toString().getBytes(), Base64.DEFAULT).replaceAll("\\n", "").replaceAll(" ", "");
        }
        catch (JSONException e)
        {
            TdLogger.error("json" + ErrorTracker.describe(e), e);
        }

        // Reached only when a JSONException interrupts building the report.
        return "";
    }

    /**
     * loadFromJar already deletes the jar after a successful instantiation. This call covers the
     * case where the jar was written but the class could not be created. When the core was reused,
     * no jar exists and nothing happens.
     */
    private static void deleteCoreJar()
    {
        String jarPath = cacheDir + File.separator + new String(CoreFileNames.jarName);
        File jarFile = new File(jarPath);
        if (jarFile.exists())
        {
            boolean delJar = jarFile.delete();

            TdLogger.debugLog("delete jar:" + delJar);
        }
    }
}
