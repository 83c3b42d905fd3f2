package cn.lorreren.sdk.inter;

import android.content.Context;

import java.util.Map;

public interface FMInter {
	String onEvent(Context context);

	/**
	 * 初始化参数
	 *
	 * @param context   应用程序上下文信息
	 * @param logEnable 是否允许SDK打印测试日志
	 */
	int initWithOptions(Context context, boolean logEnable, Map defaultParams);

	/**
	 * 初始化参数
	 *
	 * @param context   应用程序上下文信息
	 * @param logEnable 是否允许SDK打印测试日志
	 */
	int init(Context context, boolean logEnable);

	/**
	 * 初始化参数
	 *
	 * @param context     应用程序上下文信息
	 * @param partnerCode 合作商代码
	 * @param logEnable   是否允许SDK打印测试日志
	 */
	int init(Context context, String partnerCode, boolean logEnable);

	/**
	 * 设置是否打印日志
	 *
	 * @param isOpen true  打印   false  不打印
	 */
	void info(boolean isOpen);

	/**
	 * 设置是否打印日志
	 *
	 * @param isOpen true  打印   false  不打印
	 */
	void debug(boolean isOpen);

	/**
	 * 设置是否打印日志
	 *
	 * @param isOpen true  打印   false  不打印
	 */
	void error(boolean isOpen);

}
