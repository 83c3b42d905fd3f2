/*
 * Turns an encoded asset into a live FMInter. It reads the asset bytes, has native code decode
 * them, and writes the result as a jar in the cache directory. It then loads and instantiates the
 * core class through a DexClassLoader and deletes the jar and optimized dex. A failing step
 * records an ErrorCode in ErrorTracker, and a null core is returned. The class also supplies the
 * partner code, the package label and the signing-certificate MD5 used by FMAgent's report.
 */
package cn.lorreren.sdk.loader;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import cn.lorreren.sdk.CoreFileNames;
import cn.lorreren.sdk.FMAgent;
import cn.lorreren.sdk.NativeEncode;
import cn.lorreren.sdk.inter.FMInter;
import cn.lorreren.sdk.log.TdLogger;

import dalvik.system.DexClassLoader;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class CoreLoader
{
    /**
     * Reuses FMAgent.inter when already set. Otherwise loadFromJar runs even when the asset is
     * missing or decoding fails, so a jar left in the cache by an earlier run would still be
     * loaded.
     */
    public static FMInter loadCore(Context context, String cacheDir)
    {
        if (FMAgent.inter == null)
        {
            String fileName = "fm-core-2.1.4";

            // Returns null on failure, with "003" already recorded.
            byte[] src = readAsset(context, fileName);
            int srcLen = 0;
            if (src != null)
            {
                srcLen = src.length;
            }

            else
            {
                TdLogger.debugLog("couldn't find assets file");
            }

            try
            {
                if (src != null)
                {
                    // Null here means empty input, the native error marker or a native error, and
                    // is recorded as "004".
                    byte[] dexData = NativeEncode.decodeDexMethod(src, srcLen);

                    if (dexData == null)
                    {
                        TdLogger.err("decode dex failed");

                        ErrorTracker.record(ErrorCode.ERROR_SO_DECODE);
                    }
                    else
                    {
                        String jarPath = cacheDir + File.separator + new String(CoreFileNames.jarName);
                        // Overwrites any earlier jar at the same path.
                        BufferedOutputStream jarOut = new BufferedOutputStream(new FileOutputStream(jarPath));
                        jarOut.write(dexData);
                        jarOut.close();
                    }
                }
            }
            catch (Exception e)
            {
                String eMsg = ErrorTracker.describe(e);
                TdLogger.error("decode CoreDex" + eMsg, e);
                ErrorTracker.record(ErrorCode.ERROR_DECODE, eMsg);
            }
            return loadFromJar(context, cacheDir);
        }
        return FMAgent.inter;
    }

    /**
     * Optimized output goes to cacheDir. Using the app's class loader as parent lets the loaded
     * class resolve FMInter to the same type, and the cast below relies on that.
     */
    private static FMInter loadFromJar(Context context, String cacheDir)
    {
        String jarPath = cacheDir + File.separator + new String(CoreFileNames.jarName);
        File jarFile = new File(jarPath);
        if (jarFile.exists())
        {

            DexClassLoader dexLoader = new DexClassLoader(jarFile.getAbsolutePath(), cacheDir, "/data/data/" + context.getPackageName() + "/lib",
                    context.getClassLoader());
            try
            {
                Class coreClass = dexLoader.loadClass(new String(CoreFileNames.className));
                // Needs a public no-argument constructor. A failure here, or a class that is not
                // an FMInter, records "007" and returns null, leaving the jar for
                // FMAgent.deleteCoreJar.
                FMInter tdAgent = (FMInter) coreClass.newInstance();
                // Deleted only once the instance exists, together with the optimized dex below if
                // one is present.
                boolean delJar = jarFile.delete();
                TdLogger.debugLog("delete jar :" + delJar);
                String dexPath = cacheDir + File.separator + new String(CoreFileNames.dexName);
                File dexFile = new File(dexPath);
                if (dexFile.exists())
                {
                    boolean delDex = dexFile.delete();
                    TdLogger.info("delete dex :" + delDex);
                }

                TdLogger.info("instance FMAgent success");
                return tdAgent;
            }
            catch (Exception e)
            {
                String eMsg = ErrorTracker.describe(e);
                TdLogger.error("instance FMAgent" + eMsg, e);

                ErrorTracker.record(ErrorCode.ERROR_INSTANCE_FAIL, eMsg);
                return null;
            }
        }
        // Reached when no jar was written, for example because the asset was missing or could not
        // be decoded.
        TdLogger.err("couldn't find jar");
        ErrorTracker.record(ErrorCode.ERROR_DEX_LOAD);
        return null;
    }

    /**
     * The buffer is sized by available() and filled by a single read call.
     */
    private static byte[] readAsset(Context context, String fileName)
    {
        try
        {
            InputStream is = context.getResources().getAssets().open(fileName);
            if (is == null)
            {
                ErrorTracker.record(ErrorCode.ERROR_ASSETS_NULL);
            }
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            return buffer;
        }
        catch (Exception e)
        {
            String eMsg = ErrorTracker.describe(e);
            TdLogger.error("obtain Assets" + eMsg, e);

            ErrorTracker.record(ErrorCode.ERROR_ASSETS_FAIL, eMsg);
        }
        return null;
    }

    /**
     * Returns null when the key is absent, when the app has no meta-data bundle and the
     * NullPointerException is caught, or when context is null.
     */
    public static String getPartnerCode(Context context)
    {
        try
        {
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            return appInfo.metaData.getString("PARTNER_CODE");
        }
        catch (Exception e)
        {
            String eMsg = ErrorTracker.describe(e);

            TdLogger.traceError("partner_code" + eMsg);
        }
        return null;
    }

    /**
     * For example, package "com.example.app" with version code 42 gives "com.example.app_42".
     * Returns null if the lookup fails.
     */
    public static String getPackageVersion(Context context)
    {
        String packageVersion = null;

        try
        {
            String packageName = context.getPackageName();
            int verCode = context.getPackageManager().getPackageInfo(packageName, 0).versionCode;

            packageVersion = packageName + "_" + verCode;
        }
        catch (Exception e)
        {
            String eMsg = ErrorTracker.describe(e);
            TdLogger.error("package name" + eMsg, e);
        }
        return packageVersion;
    }

    /**
     * Hashes only the first signing certificate and returns "" if the lookup fails.
     */
    public static String getSignatureMd5(Context context)
    {
        String sigMd5 = "";
        String pkName = context.getPackageName();
        PackageManager pm = context.getPackageManager();
        try
        {
            PackageInfo packageInfo = pm.getPackageInfo(pkName, PackageManager.GET_SIGNATURES);
            Signature[] signatures = packageInfo.signatures;
            sigMd5 = md5Hex(signatures[0].toByteArray());
        }
        catch (Exception e)
        {
            String eMsg = ErrorTracker.describe(e);
            TdLogger.error("verify vert:" + eMsg, e);
        }
        return sigMd5;
    }

    /**
     * Returns "" for null input or when MD5 is unavailable. Signum 1 makes BigInteger read the 16
     * digest bytes as unsigned, so a digest whose first byte has its high bit set does not become
     * negative.
     */
    private static String md5Hex(byte[] src)
    {
        if (src == null)
        {
            return "";
        }
        try
        {
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            messageDigest.reset();
            messageDigest.update(src);
            byte[] md5 = messageDigest.digest();

            // Padded to all 32 digits, as a positive BigInteger in base 16 keeps no leading zeros.
            BigInteger number = new BigInteger(1, md5);
            return String.format("%032x", number);
        }
        catch (NoSuchAlgorithmException e)
        {
            String eMsg = ErrorTracker.describe(e);
            TdLogger.error("md5 error\uff01" + eMsg, e);
        }
        return "";
    }
}
