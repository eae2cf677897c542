/*
 * Stores a batch of gift card balance changes. Each entry of the "list" array in params becomes
 * one row in def_gift_card_detail, written by its own QueryEngine.doUpdate call with positional
 * parameters. A missing or empty list returns a "-1" reply without writing; otherwise a "0" reply
 * follows the last row.
 */
package com.quatatec.serviceImpl;

import com.quatatec.interfaces.BaseInterface;
import com.quatatec.util.jdbc.QueryEngine;
import com.quatatec.util.tools.ResultUtil;

import java.math.BigDecimal;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class BatchSaveGiftCardDetailServiceImpl implements BaseInterface {
	
	Logger logger = LoggerFactory.getLogger(BatchSaveGiftCardDetailServiceImpl.class);
	
	@Override
	public String handle(String procedureName, String brand, String params) throws Exception {
		// 入参含礼品卡密码，不记录入参内容
		logger.info("BatchSaveGiftCardDetailServiceImpl-----》params received");
		JSONObject inObject = new JSONObject(params);
		JSONArray giftCardArray = inObject.optJSONArray("list");
		if( giftCardArray != null && giftCardArray.length() > 0){
			for(int i = 0; i < giftCardArray.length(); i++){
				// optJSONObject returns null for an element that is not an object, and the
				// optString call on the next line then throws NullPointerException.
				JSONObject giftCardJo = giftCardArray.optJSONObject(i);
				String cardNo = giftCardJo.optString("cardNo");			//卡号
				String password = giftCardJo.optString("password");		//密码
				// Absent amounts default to zero, and a value that cannot be read as a number also
				// yields that default.
				BigDecimal updatebalance = giftCardJo.optBigDecimal("updateBalance",new BigDecimal(0));//变化金额
				BigDecimal balance = giftCardJo.optBigDecimal("balance",new BigDecimal(0));//当前余额
				String consumer = giftCardJo.optString("consumer");//消费者
				String orderNo = giftCardJo.optString("orderNo");	//交易单号
				String status = giftCardJo.optString("status");	//有效状态
				// Dates are stored as the strings received, with no parsing here.
				String validityTime = giftCardJo.optString("validityTime");//有效日期
				String type = giftCardJo.optString("type");		//业务类型
				String createdDate = giftCardJo.optString("createdDate");//创建日期
                String creater = giftCardJo.optString("creater");//创建者
                
                String sql = "INSERT INTO `def_gift_card_detail` (`card_no`, `password`, `updatebalance`, `balance`, `consumer`, `order_no`, `status`, `validity_time`, `type`, `created_date`, `creater`) VALUES ( ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);\n";
                // There is no per-row catch. An exception from one insert leaves handle
                // immediately, after the inserts for earlier rows have already run.
                QueryEngine.doUpdate(sql, cardNo, password, updatebalance, balance, consumer, orderNo, status, validityTime, type, createdDate, creater);
                logger.info("新增礼品卡消费记录成功!card_no:" + cardNo);
			}
		}else{
			logger.info("入参数据为空");
			return ResultUtil.disposeResult("-1", "新增礼品卡消费记录失败，入参为空!").toString();
		}
		logger.info("新增礼品卡消费记录批量成功!");
		return ResultUtil.disposeResult("0", "新增礼品卡转赠消费记录成功!").toString();
	}
	
}
