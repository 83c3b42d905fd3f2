package cn.lorreren.sdk;

import android.content.Context;

import java.util.Map;

/**
 * Entry contract for the SDK: separate switches for info, debug and error output, three init
 * variants (plain, with a host and port string, or with an options map), and onEvent, which
 * returns an identifier string.
 */
public interface FMInter {

    /**
     * 打开调试信息
     * @param enabled 是否开启
     */
    public void info(boolean enabled);

    /**
     * @param enabled 是否开启
     */
    public void debug(boolean enabled);

    /**
     * @param enabled 是否开启
     */
    public void error(boolean enabled);

    /**
     * 带选项初始化
     * @param context 上下文
     * @param isCollectLocation 是否收集位置信息
     * @param options 初始化选项
     */
    public void initWithOptions(Context context, boolean isCollectLocation, Map options);
    
    /**
     * @param context 上下文
     * @return 标识
     */
    public String onEvent(Context context);

    /**
     * 初始化
     * 
     * @param appContext 上下文
     * @param isCollectLocation 是否收集位置信息
     */
    public void init(Context appContext, boolean isCollectLocation);

    /**
     * 初始化
     * @param appContext 上下文
     * @param hostPort 主机端口
     * @param isCollectLocation 是否收集位置信息
     */
    public void init(Context appContext, String hostPort, boolean isCollectLocation);
}
