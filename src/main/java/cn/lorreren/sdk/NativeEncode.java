/*
 * Binds to the native library and wraps its calls so that failures become return values rather
 * than exceptions. decodeDexMethod turns a decoder failure into null. getNativeMethod picks one
 * native function by a numeric type and returns a text tag when the call fails. A failed library
 * load is recorded as "001", and native calls made after it raise UnsatisfiedLinkError, which both
 * wrappers catch as Error.
 */
package cn.lorreren.sdk;

import cn.lorreren.sdk.loader.ErrorCode;
import cn.lorreren.sdk.loader.ErrorTracker;
import cn.lorreren.sdk.log.TdLogger;

public class NativeEncode
{
    private static native String getCpuAbi();

    private static native String getHello(String a);

    private static native String enLocalDemote(String type);

    private static native String deLocalDemote(String type);

    private static native String enDeviceId(String type);

    private static native String enBlackBoxData(String a, String b);

    private static native String enProfileData(String a, String b);

    public static void loadLibrary(String cacheDir)
    {
        try
        {
            long start = System.currentTimeMillis();

            // Resolves to liblorreren.so in the app's native library directory. A missing build
            // for the device ABI throws UnsatisfiedLinkError, which is handled below.
            System.loadLibrary("lorreren");

            TdLogger.debugLog(System.currentTimeMillis() - start + "ms");
        }
        catch (UnsatisfiedLinkError e)
        {
            String eMsg = ErrorTracker.describe(e);
            TdLogger.error("load library" + eMsg, e);

            ErrorTracker.record(ErrorCode.ERROR_SO_LOAD, eMsg);
        }
    }

    private static native byte[] decodeDex(byte[] src, int srcLen);

    /**
     * Returns null for null or empty input. A srcLen of 0 means the whole array, so a 1000-byte
     * src with srcLen 0 is decoded as 1000 bytes.
     */
    public static byte[] decodeDexMethod(byte[] src, int srcLen)
    {
        if (src == null || src.length == 0)
        {
            return null;
        }

        if (srcLen == 0 && src.length != 0)
        {
            srcLen = src.length;
        }

        byte[] dexData = null;
        try
        {
            dexData = decodeDex(src, srcLen);
            // Output beginning with the native error marker means decoding failed
            if (dexData[0] == 84 && dexData[1] == 79 && dexData[2] == 78 && dexData[3] == 71 && dexData[4] == 68 && dexData[5] == 85 && dexData[6] == 78)
            {
                TdLogger.err("input dex stream is error");
                return null;
            }
            return dexData;
        }
        catch (Error e)
        {
            TdLogger.error("load decodeDex method" + ErrorTracker.describe(e), e);
        }

        return null;
    }

    /**
     * Types 0 to 3 read only the first argument, types 4 and 5 read two, and type 6 reads none.
     * Any null or empty argument returns "" before a native call is made.
     */
    public static String getNativeMethod(int type, String... args)
    {
        if (args == null)
        {
            return "";
        }

        for (String a : args)
        {
            if (a == null || a.length() == 0)
            {
                return "";
            }
        }
        String str;
        try
        {
            switch (type)
            {
                case 0:
                    str = getHello(args[0]);
                    break;
                case 1:
                    str = enLocalDemote(args[0]);
                    break;
                case 2:
                    str = deLocalDemote(args[0]);
                    break;
                case 3:
                    str = enDeviceId(args[0]);
                    break;
                case 4:
                    str = enBlackBoxData(args[0], args[1]);
                    break;
                case 5:
                    str = enProfileData(args[0], args[1]);
                    break;
                case 6:
                    str = getCpuAbi();
                    break;
                default:
                    // An unknown type yields this tag instead of throwing.
                    str = "get_native_type_error";
            }
        }
        catch (Error e)
        {
            TdLogger.error("load native method error, type:" + type, e);

            str = "invoke_native_method_error";
        }

        return str;
    }
}
