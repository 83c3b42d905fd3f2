package cn.lorreren.sdk;

/**
 * Names shared by CoreLoader and FMAgent: the decoded core jar in the cache, the optimized dex
 * that DexClassLoader leaves beside it, and the core's entry class, which the encrypted asset
 * holds and this source does not.
 */
public final class CoreFileNames
{
    public static final char[] jarName = "fm-core.jar".toCharArray();

    public static final char[] dexName = "fm-core.dex".toCharArray();

    public static final char[] className = "cn.lorreren.sdk.core.FMCore".toCharArray();
}
