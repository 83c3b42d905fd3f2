package cn.lorreren.sdk.exception;

/**
 * Unchecked, so FMAgent's entry points throw it without declaring it.
 */
public class SdkException extends RuntimeException
{
    public SdkException(String message)
    {
        super(message);
    }
}
