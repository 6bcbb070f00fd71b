/*
 * Holds user-facing text as public static String fields: error messages, dialog button labels,
 * payment order messages and permission prompts. None of the fields is final, so any code can
 * reassign one at runtime, and every later read sees the new text.
 */
package com.obronex.nhbx.aligames;

// 话语
public class Language {
	// 中文
	public static String get_mid_fail = "异常错误,错误码-2100";
	/**
	 * These error texts share one prefix and differ only by their numeric code, so the code is
	 * what tells the failures apart.
	 */
	public static String mid_type_error = "异常错误,错误码-2101";
	public static String bad_network = "异常错误,错误码-2102";
	public static String bad_network_tip = "当前网络不佳,请稍后再试";
	public static String json_exception = "异常错误,错误码-2103";
	public static String malformedurl_exception = "异常错误,错误码-2104";
	public static String name_notfound_exception = "异常错误,错误码-2106";
	public static String conn_server_fail = "异常错误,错误码-2107";
	public static String server_response_error = "异常错误,错误码-2108";
	public static String io_exception = "异常错误,错误码-2109";
	public static String init_fail = "陛下,您的网络似乎有问题呐..请检查下您的网络吧";
	public static String no_member_id = "游戏加载失败,请联系官方人员";
	
	/**
	 * By their text, these are labels for a settings button and a cancel button.
	 */
	public static String set_txt = "设置";
	public static String cancle_txt = "取消";

	//支付
	public static String purchse_order_exception="order exception";
	public static String order_param_error="order param error";
	public static String order_timeout="order request timeout";
	public static String order_no_exist="order not exist";
	// 权限
	public static String permission_tip1 = "陛下,這樣我們就進不去皇宮啦";
	public static String permission_tip2 = "陛下,要出宮嘛";
	public static String permission_tip3 = "出宮";
	public static String permission_tip4 = "再想想";
	public static String permission_tip5 = "陛下,我们需要一些存储权限哟";
	public static String permission_tip6 = "陛下,真的不设置下权限了嘛~";
	public static String permission_tip7 = "去看看吧";
	public static String permission_tip8 = "朕意已決";
}
