/*
 * Builds the JSON replies of handlers and the controller. code stays a string, and
 * HandlerTransaction commits only when it equals "0".
 */
package com.quatatec.util.tools;

import org.json.JSONObject;

/**
 * 统一返回结果：{"code":…, "msg":…, "data":…}
 */
public class ResultUtil {

    public static JSONObject disposeResult(String code, String msg) {
        JSONObject result = new JSONObject();
        result.put("code", code);
        result.put("msg", msg);
        return result;
    }

    public static JSONObject disposeResult(String code, String msg, JSONObject data) {
        // put returns the same object, so data joins the code-and-msg result. A null data leaves
        // the key out.
        return disposeResult(code, msg).put("data", data);
    }
}
