/*
 * Process-wide record of failures in two ordered lists, one of code strings and one of messages,
 * each free of duplicates. FMAgent.onEvent reads them as "[001, 006]"-style text. The code list
 * starts with "000", which init removes, and clearError empties both lists.
 */
package cn.lorreren.sdk.loader;

import java.util.ArrayList;
import java.util.List;

public final class ErrorTracker
{
    private static List errorCodes = new ArrayList();
    private static List errorMessages = new ArrayList();

    static
    {
        errorCodes.add(ErrorCode.ERROR_INIT.getCode());
    }

    /**
     * Recording ERROR_SO_LOAD twice keeps a single "001". Only the first message argument is
     * stored, and a call with no message adds only the code.
     */
    public static boolean record(ErrorCode errorCode, String... msg)
    {
        if (!errorCodes.contains(errorCode.getCode()))
        {
            errorCodes.add(errorCode.getCode());
        }

        if ((msg != null) && (msg.length > 0) && (!errorMessages.contains(msg[0])))
        {
            errorMessages.add(msg[0]);
        }

        return true;
    }

    public static void clearError()
    {
        errorCodes.clear();
        errorMessages.clear();
    }

    /**
     * Returns false when the code is not present.
     */
    public static boolean removeCode(ErrorCode code)
    {
        return errorCodes.remove(code.getCode());
    }

    public static String getErrorCode()
    {
        return errorCodes.toString();
    }

    public static String getErrorMessages()
    {
        return errorMessages.toString();
    }

    /**
     * Returns a leading space followed by the first stack frame whose class name contains
     * "cn.lorreren" and the exception text, in braces. Callers append the result straight after a
     * label such as "load library". The method returns " " when no frame matches, and " unknown"
     * for null or on any failure.
     */
    public static String describe(Throwable ex)
    {
        if (ex == null)
        {
            return " unknown";
        }
        try
        {
            StringBuilder sb = new StringBuilder(" ");
            StackTraceElement[] stackTrace = ex.getStackTrace();
            for (int i = 0; i < stackTrace.length; i++)
            {
                if (stackTrace[i].getClassName().contains("cn.lorreren"))
                {
                    sb.append("{").append("message:").append(stackTrace[i].toString()).append(",").append("baused").append(":").append(ex.toString()).append("}");
                    break;
                }
            }
            return sb.toString();
        }
        catch (Throwable e)
        {
        }
        return " unknown";
    }
}
