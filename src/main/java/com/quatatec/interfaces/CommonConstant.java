/*
 * Holds status strings that services compare against a remote response status, plus a "-1"
 * login-error reply string built once when the class loads.
 */
package com.quatatec.interfaces;

import com.quatatec.util.tools.ResultUtil;

public class CommonConstant {
	
	/** 请求成功 **/
	public static final String SUCCESS = "success";
	/** 请求失败 **/
	public static final String FAIL = "fail";
	/** 请求异常 **/
	public static final String ERROR = "error";
	/** 账号登录异常时的返回内容 */
	public static final  String errorContent = ResultUtil.disposeResult("-1","您好,您的账号登录异常,请致电客服电话：4000-00-0000咨询.").toString();
	
}
