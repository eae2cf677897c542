/*
 * Changes a member's level. It looks up the new level code in ipos_viplb and copies that row's id
 * and xl_id onto the ipos_vip row with the given card number. Any exception inside is logged and
 * turned into a -1 result instead of being thrown.
 */
package com.quatatec.serviceImpl;

import com.quatatec.interfaces.BaseInterface;
import com.quatatec.util.jdbc.QueryEngine;
import com.quatatec.util.tools.ResultUtil;
import com.quatatec.util.tools.StringUtil;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class ModifyMemberGradeServiceImpl implements BaseInterface {

	private Logger logger = LoggerFactory.getLogger(ModifyMemberGradeServiceImpl.class);

	@Override
	public String handle(String token, String brand,String jsondata) throws Exception {
		try {
			logger.info("modifyMemberGrade-----》" + "params:"+jsondata);
			JSONObject param = new JSONObject(jsondata);
			String cardNo = param.optString("offlineCardNo","");
			String oldLevelCode = param.optString("oldLevelCode",null);
			String newLevelCode = param.optString("newLevelCode",null);
			if(StringUtil.isNull(cardNo)) {
				logger.info("卡号cardNo不能为空!");
				return ResultUtil.disposeResult("-1", "卡号cardNo不能为空!" ).toString();
			}
			if(StringUtil.isNull(newLevelCode)) {
				logger.info("新等级newLevelCode不能为空!");
				return ResultUtil.disposeResult("-1", "新等级newLevelCode不能为空!" ).toString();
			}
			// An unknown level code returns -1 before ipos_vip is touched.
			String vipTypeSql = "select id,xl_id,zk from ipos_viplb where lbdm = ?";
			JSONObject vipTypeJson = QueryEngine.queryJSONObject(vipTypeSql, new Object[] {newLevelCode});
			if(vipTypeJson == null) {
				return ResultUtil.disposeResult("-1", "会员卡:"+ newLevelCode +"等级不存在" ).toString();
			}
			logger.info("查询会员卡code信息:{}",vipTypeJson);
			String lb_id = vipTypeJson.optString("id",null);
			String xl_id = vipTypeJson.optString("xl_id",null);
			String updateUserGradeSql = " update ipos_vip set lb_id = ?,xl_id = ? where vpdm = ? ";
			// Matches on vpdm, so an unknown card number updates 0 rows and is reported as a
			// failure.
			int i = QueryEngine.doUpdate(updateUserGradeSql, new Object[] {lb_id,xl_id,cardNo});
			if(i == 0) {
				return ResultUtil.disposeResult("-1", "修改会员等级失败,没有修改行数!" ).toString();
			}
			return ResultUtil.disposeResult("0", "修改会员等级成功!" ).toString();
		} catch (Exception e) {
			logger.error("修改会员等级错误!" ,e);
			return ResultUtil.disposeResult("-1", "修改会员等级错误!" ).toString();
		}
		
	}

}
