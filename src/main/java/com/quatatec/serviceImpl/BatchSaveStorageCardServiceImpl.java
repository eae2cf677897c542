/*
 * Stores a batch of stored-value card transfer and consumption records. Each object in the "list"
 * array of params becomes one row in def_storage_card_detail through a separate
 * QueryEngine.doUpdate call. A missing or empty list returns a "-1" reply with no writes;
 * otherwise a "0" reply follows the last insert.
 */
package com.quatatec.serviceImpl;

import com.quatatec.interfaces.BaseInterface;
import com.quatatec.util.jdbc.QueryEngine;
import com.quatatec.util.tools.ResultUtil;

import java.math.BigDecimal;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class BatchSaveStorageCardServiceImpl implements BaseInterface {
	
	Logger logger = LoggerFactory.getLogger(BatchSaveStorageCardServiceImpl.class);
	
	@Override
	public String handle(String procedureName, String brand, String params) throws Exception {
		logger.info("BatchSaveStorageCardServiceImpl-----》params:" + params);
		JSONObject inObject = new JSONObject(params);
		JSONArray storageCardArray = inObject.optJSONArray("list");
		if( storageCardArray != null && storageCardArray.length() > 0){
			for(int i = 0; i < storageCardArray.length(); i++){
				// A non-object element gives null here, and the next optString call throws
				// NullPointerException.
				JSONObject storageCardJo = storageCardArray.optJSONObject(i);
				String cardcode = storageCardJo.optString("cardCode");			//卡号
				String vipName = storageCardJo.optString("vipName");
				String sex = storageCardJo.optString("sex");
				String phone = storageCardJo.optString("phone");
				// Absent or non-numeric amounts fall back to zero, while the string fields default
				// to empty strings.
				BigDecimal updatebalance = storageCardJo.optBigDecimal("updateBalance",new BigDecimal(0));//变化金额
				BigDecimal balance = storageCardJo.optBigDecimal("balance",new BigDecimal(0));//当前余额
				String transferperson = storageCardJo.optString("transferPerson");
				String donee = storageCardJo.optString("donee");
				String storedcardno = storageCardJo.optString("storedCardNo");
				String documentno = storageCardJo.optString("documentNo");
				String backtype = storageCardJo.optString("backType");
				String type = storageCardJo.optString("type");
                String remark = storageCardJo.optString("remark");
                String creater = storageCardJo.optString("creater");
                String modifier = storageCardJo.optString("modifier");
                String corpCode = storageCardJo.optString("corpCode");
                
                // The 18 placeholders pair with the 18 arguments below in column order.
                // created_date and modified_date take the server clock at insert time rather than
                // values from params, so a column added here needs its argument at the same
                // position.
                String insertSql = "INSERT INTO `def_storage_card_detail` ( `card_no`, `vip_name`, `sex`, `phone`, `updatebalance`, `balance`, `transferperson`, `donee`, `storedcardno`, `documentno`, `backtype`, `type`, `remark`, `creater`, `created_date`, `modifier`, `modified_date`, `corp_code`) VALUES ( ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);\n";
                // There is no catch around this call, so a failing insert aborts the batch after
                // the inserts for earlier rows have already run.
                QueryEngine.doUpdate(insertSql ,cardcode ,vipName ,sex ,phone ,updatebalance ,balance ,transferperson ,donee ,storedcardno ,documentno ,backtype ,type ,remark ,creater ,new Date() ,modifier ,new Date() ,corpCode );
                logger.info("新增储值卡转赠消费记录成功!card_no:" + cardcode);
			}
		}else{
			logger.info("入参数据为空");
			return ResultUtil.disposeResult("-1", "新增储值卡转赠消费记录失败!").toString();
		}
		logger.info("新增储值卡转赠消费记录批量成功!");
		return ResultUtil.disposeResult("0", "新增储值卡转赠消费记录成功!").toString();
	}

	
}
