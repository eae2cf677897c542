/*
 * Handles an add-order request. It parses the incoming JSON and logs a snake_case copy of its
 * header fields and line items. For order_type "2" it writes cost_points into the first
 * wx_order_item entry. The incoming object, not the copy, is then encrypted with
 * CodeCUntil.REQUEST_KEY and posted as the "param" field to the local AddOrder servlet. The reply
 * is decrypted with RESPONSE_KEY and parsed, and its status and result fields decide between a "0"
 * success reply and a "-1" busy reply from ResultUtil.disposeResult.
 */
package com.quatatec.serviceImpl;

import com.quatatec.interfaces.BaseInterface;
import com.quatatec.interfaces.CommonConstant;
import com.quatatec.util.CodeCUntil;
import com.quatatec.util.HttpClientUtil;
import com.quatatec.util.tools.ResultUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class AddOrderServiceImpl implements BaseInterface {

    Logger logger = LoggerFactory.getLogger(AddOrderServiceImpl.class);

    @Override
    public String handle(String procedureName, String brand, String params) throws Exception {
        logger.info("AddOrder-----》params:"+params);
        // params must be a JSON object string. A parse failure throws JSONException here, before
        // the try block, so it leaves handle instead of becoming a "-1" reply.
        JSONObject inObject = new JSONObject(params);
        JSONObject convertJSON = new JSONObject();
        // optString returns an empty string for an absent key, so every key below is present in
        // the copy even when the caller omitted it.
        convertJSON.put("order_no" , inObject.optString("orderNo"));
        convertJSON.put("order_time" , inObject.optString("orderTime"));
        convertJSON.put("consignee_name" , inObject.optString("consigneeName"));
        convertJSON.put("consignee_phone" , inObject.optString("consigneePhone"));
        convertJSON.put("consignee_province" , inObject.optString("consigneeProvince"));
        convertJSON.put("consignee_city" , inObject.optString("consigneeCity"));
        convertJSON.put("consignee_area" , inObject.optString("consigneeArea"));
        convertJSON.put("consignee_street" , inObject.optString("consigneeStreet"));
        convertJSON.put("consignee_detailed" , inObject.optString("consigneeDetailed"));
        convertJSON.put("erp_id" , inObject.optString("erpId"));
        convertJSON.put("store_id" , inObject.optString("erpStoreId"));
        convertJSON.put("erp_guide_id" , inObject.optString("erpGuideId"));
        
        convertJSON.put("commodity_amount" , inObject.optString("commodityAmount"));
        convertJSON.put("standard_amount" , inObject.optString("standardAmount"));
        convertJSON.put("preferential_amount" , inObject.optString("preferentialAmount"));
        convertJSON.put("deductible_amount" , inObject.optString("deductibleAmount"));
        convertJSON.put("other_preferential_volume" , inObject.optString("otherPreferentialVolume"));
        convertJSON.put("amount_receivable" , inObject.optString("receivableAmount"));
        convertJSON.put("transaction_amount" , inObject.optString("transactionAmount"));

        convertJSON.put("ispost" , inObject.optString("isPost"));
        convertJSON.put("postage" , inObject.optString("postage"));
        convertJSON.put("paymoney" , inObject.optString("payMoney"));
        convertJSON.put("vipcoupon_code" , inObject.optString("vipcouponCode"));
        // The line-item array is required. If wx_order_item is absent or not an array,
        // optJSONArray returns null and the for-each throws NullPointerException outside the try.
        JSONArray wxOrderItem = inObject.optJSONArray("wx_order_item");
        JSONArray wxOrderItemNew = new JSONArray();
        for (Object o : wxOrderItem) {
            // Each element is re-parsed from its text, so a non-object element makes this
            // constructor throw.
            JSONObject orderChild = new JSONObject(o.toString());
            JSONObject orderChildNew = new JSONObject();
            orderChildNew.put("count" , orderChild.optString("count"));
            orderChildNew.put("price" , orderChild.optString("price"));
            orderChildNew.put("specification" , orderChild.optString("specification"));
            orderChildNew.put("code" , orderChild.optString("code"));
            orderChildNew.put("standard_price" , orderChild.optString("standardPrice"));
            orderChildNew.put("standard_amount" , orderChild.optString("standardAmount"));
            orderChildNew.put("market_value" , orderChild.optString("marketValue"));
            orderChildNew.put("amount_receivable" , orderChild.optString("amountReceivable"));
            orderChildNew.put("transaction_amount" , orderChild.optString("transactionAmount"));
            wxOrderItemNew.put(orderChildNew);
        }
        // brand comes from the method argument, not from params.
        convertJSON.put("brand" , brand);
        convertJSON.put("wx_order_item" , wxOrderItemNew);
        logger.info("AddOrder-----》params:"+convertJSON);
        
        //原兑换积分
        String order_type = inObject.optString("order_type","");
        
        // Only order_type "2" is rewritten. Any other value, or a missing key (defaulting to ""),
        // leaves inObject unchanged.
        if("2".equals(order_type)){
	        String cost_points = inObject.optString("cost_points");
	    	JSONArray wx_order_item = inObject.optJSONArray("wx_order_item");
	    	//异常订单，把兑换积分放入第一个商品
	    	Object o = wx_order_item.get(0);
			JSONObject jsonObject = new JSONObject(o.toString());
			logger.info("========="+jsonObject.toString());
			jsonObject.put("cost_points", cost_points);
			wx_order_item.put(0, jsonObject);
			// optJSONArray returned the array held by inObject, so this put stores that same array
			// again; the change at index 0 is already visible through inObject.
			inObject.put("wx_order_item", wx_order_item);
        }
        
        logger.info("AddOrder——>进行参数判断");
        logger.info("AddOrder——>查找线下数据");
        JSONObject requestBody = new JSONObject();
        //加密解密
        String encodevalue = null;
        
        logger.info("调用新增订单接口:" + inObject.toString());
        
        // Encryption, the HTTP call, decryption and JSON parsing are all caught below and turned
        // into the generic "-1" reply.
        try{
        	encodevalue = CodeCUntil.encodevalue(CodeCUntil.REQUEST_KEY, inObject.toString());
        	logger.info("调用新增订单接口encodevalue:" + encodevalue);
        	requestBody.put("param", encodevalue);
        	String convertJSONResult = HttpClientUtil.doPost("http://127.0.0.1:8080/ShwsServlet/AddOrder", requestBody, "UTF-8");
        	convertJSONResult = CodeCUntil.decodeValue(CodeCUntil.RESPONSE_KEY, convertJSONResult);
        	logger.info("调用新增订单接口decodeValue:" + convertJSONResult);
            JSONObject convertReturn = new JSONObject(convertJSONResult);
            String status = convertReturn.optString("status");
            String returnResult = convertReturn.optString("result", "");
            // Checks run in order. An error status echoes the remote result text, a fail status
            // returns the plain message, and any other status still needs result equal to "true"
            // ignoring case. For example, status "success" with result "false", or with no result
            // (defaulting to ""), yields "-1".
            if(CommonConstant.ERROR.equalsIgnoreCase(status)){
                //调用接口，状态为ERROR
                return ResultUtil.disposeResult("-1", "您好,现系统繁忙,请稍后再试." + returnResult).toString();
            } else if(CommonConstant.FAIL.equalsIgnoreCase(status)){
                //失败，则异常
                return ResultUtil.disposeResult("-1", "您好,现系统繁忙,请稍后再试.").toString();
            } else if(!"true".equalsIgnoreCase(returnResult)){
                //成功，但是参数不对，也是异常
                return ResultUtil.disposeResult("-1", "您好,现系统繁忙,请稍后再试.").toString();
            }
        }catch(Exception e){
        	logger.info("调用新增订单接口失败："+e.getMessage());
            e.printStackTrace();
            return ResultUtil.disposeResult("-1", "您好,现系统繁忙,请稍后再试.").toString();
        }
        logger.info("AddOrder——>新增订单完成！");
        
        // Reached only when the remote status is neither error nor fail and result is "true".
        return ResultUtil.disposeResult("0", "新增订单完成！").toString();
    }
}
