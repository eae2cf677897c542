package com.quatatec.util;

import org.json.JSONObject;

/**
 * HTTP 请求工具
 */
public class HttpClientUtil {

    /**
     * 以 JSON 请求体 POST，返回响应内容（按响应的 Content-Type 编码读取）
     */
    public static String doPost(String url, JSONObject params, String charset) throws Exception {
        // params must not be null; its JSON text is the request body.
        return DateUtils.sendRequest_buff(url, params.toString(), new JSONObject(), "POST", false);
    }
}
