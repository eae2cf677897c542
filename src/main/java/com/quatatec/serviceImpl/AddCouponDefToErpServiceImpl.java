/*
 * Registers a new cash coupon type in the offline database from a JSON request and returns a
 * result string built by ResultUtil. The handle method first checks that the coupon is a cash
 * coupon and that its code is not already in LQLB. It then writes four rows in fixed order: LQLB,
 * then LQZCD, LQTFD and LQXSD. Each of the last three is keyed by a document number that getDjbh
 * derives from the highest existing number with the same prefix. Every failure is caught and
 * returned as a "-1" result instead of being thrown.
 */
package com.quatatec.serviceImpl;

import com.quatatec.interfaces.BaseInterface;
import com.quatatec.util.jdbc.QueryEngine;
import com.quatatec.util.tools.ResultUtil;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class AddCouponDefToErpServiceImpl implements BaseInterface {

	Logger logger = LoggerFactory.getLogger(AddCouponDefToErpServiceImpl.class);

	/**
	 * Checks run before any insert, and the first check that fails returns "-1". A "0" result
	 * comes back only after all four inserts have succeeded.
	 */
	@Override
	public String handle(String procedureName, String brand, String params) throws Exception {
		try {
			logger.info("AddCouponDefToErp --> param:" + params);
			JSONObject param = new JSONObject(params);
			String erpCouponDefinitionCode = param.optString("erpCouponDefinitionCode", "");
			String couponName = param.optString("couponName", "");
			// optInt returns 0 when the key is missing, so a request without preferentialType is
			// rejected by the cash-only check below.
			Integer preferentialType = param.optInt("preferentialType");
			param.optString("createDate", "");
			BigDecimal money = param.optBigDecimal("money", new BigDecimal(0));
			// The two dates are epoch milliseconds; optLong gives 0 when a key is missing, which
			// still formats as a valid date.
			Long validDateStart = param.optLong("validDateStart");
			Long validDateEnd = param.optLong("validDateEnd");
			Integer validType = param.optInt("validType");

			if (preferentialType != 1) {
				logger.info("新增券类型号失败，示例公司线下系统只支持现金券");
				return ResultUtil.disposeResult("-1", "新增券类型号失败，示例公司线下系统只支持现金券").toString();
			}

			// The count must be zero before anything is written; a failing query also ends the
			// call with "-1".
			String queryCzklbByLbdm = "select count(0) from LQLB where LBDM = ?";
			try {
				int queryCzklbNum = QueryEngine.queryCount(queryCzklbByLbdm, new Object[] { erpCouponDefinitionCode });
				if (queryCzklbNum != 0) {
					logger.info("新增券类型号失败，该券号线下已存在");
					return ResultUtil.disposeResult("-1", "新增券类型号失败，该券号线下已存在").toString();
				}
			} catch (Exception e) {
				logger.info("查询券类型号失败，失败原因：" + e.getMessage());
				return ResultUtil.disposeResult("-1", "查询券类型号失败，失败原因：" + e.getMessage()).toString();
			}

			String insertCzklbSql;
			String insertCzkzcdSql = null;
			String SQ_S = null;
			String SQ_E = null;
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			sdf.format(new Date());
			// Only validType 1, a start-to-end date range, is handled; any other value, including
			// a missing one (0), goes to the else branch.
			if (validType == 1) {
				// Milliseconds are turned into "yyyy-MM-dd HH:mm:ss" text in the JVM's default
				// time zone, and the same strings are reused for LQZCD.
				SQ_S = sdf.format(new Date(validDateStart));
				SQ_E = sdf.format(new Date(validDateEnd));
				// 编号
				String zcdbh = getDjbh("LQZCD", "CZKZCD");

				insertCzklbSql = "insert into LQLB " +
						" (LBDM,LBMC,XZDM,RQ_S,RQ_E,XFJE,FSJE,TZSY,BYZD1,BYZD2,BYZD3,BYZD4,GLVIP) " +
						" VALUES(?,?,2,?,?,?,0,0,0,0,1,1,1) ";

				try {
					logger.info("新增券类型表LQLB表信息");
					QueryEngine.doSave(insertCzklbSql, new Object[] { erpCouponDefinitionCode, couponName, SQ_S, SQ_E, money });
				} catch (Exception e) {
					logger.info("新增券类型号:" + erpCouponDefinitionCode + "失败，失败原因：" + e.getMessage());
					return ResultUtil.disposeResult("-1", "新增券类型号:" + erpCouponDefinitionCode + "失败，失败原因：" + e.getMessage()).toString();
				}

				// The LQZCD row gets the number from getDjbh with prefix CZKZCD and repeats the
				// coupon code, date range and amount stored in LQLB.
				insertCzkzcdSql = "insert into LQZCD(DJBH,RQ,XZDM,LBDM,RQ_S,RQ_E,KQZ,XFJE,JZ,JZR,JZRQ,ZDR,RQ_4,BYZD1,BYZD5,BYZD11,BYZD12) "
						+ "VALUES(?,getDate(),2,?,?,?,'CZKZCD',?,1,'系统管理员',getDate(),'系统管理员',getDate(),0,0,1,'系统管理员')";
				try {
					QueryEngine.doSave(insertCzkzcdSql, new Object[] { zcdbh, erpCouponDefinitionCode, SQ_S, SQ_E, money });
				} catch (Exception e) {
					logger.info("单张发券失败,插入LQZCD表异常:" + e.getMessage());
					return ResultUtil.disposeResult("-1", "新增券类型号失败,插入LQZCD表异常：" + e.getMessage()).toString();
				}

				// LQTFD 单据编号
				String tfdbh = getDjbh("LQTFD", "CZKTFD");
				// The LQTFD row is keyed by its own CZKTFD number and carries only the coupon code
				// and fixed column values.
				String czkzcdtf = "insert into LQTFD(DJBH,RQ,QDDM,CKDM,XZDM,LBDM,JE,JZ,JZR,JZRQ,ZDR,RQ_4,BYZD1,BYZD3) values(?,getDate(),'000','AB0001',1,?,0,1,'系统管理员',getDate(),'系统管理员',getDate(),0,0)";
				logger.info("新增LQTFD");
				try {
					QueryEngine.doSave(czkzcdtf, new Object[] { tfdbh, erpCouponDefinitionCode });
				} catch (Exception e) {
					logger.info("单张发券失败，插入LQTFD表异常:" + e.getMessage());
					return ResultUtil.disposeResult("-1", "新增券类型号失败，插入LQTFD表异常:" + e.getMessage()).toString();
				}

				// LQXSD 单据编号
				String xsdbh = getDjbh("LQXSD", "CZKXSD");
				String czkxsdtf = "insert into LQXSD(DJBH,RQ,QDDM,CKDM,XZDM,LBDM,ZS,JZ,JZR,JZRQ,JS,ZDR,RQ_4,BYZD1,BYZD3) values(?,getDate(),'000','AB0001',1,?,0,1,'系统管理员',getDate(),0,'系统管理员',getDate(),0,0)";
				logger.info("新增LQTFD");
				try {
					QueryEngine.doSave(czkxsdtf, new Object[] { xsdbh, erpCouponDefinitionCode });
				} catch (Exception e) {
					logger.info("单张发券失败，插入LQXSD表异常:" + e.getMessage());
					return ResultUtil.disposeResult("-1", "新增券类型号失败，插入LQXSD表异常:" + e.getMessage()).toString();
				}

				// Reached only after the LQLB, LQZCD, LQTFD and LQXSD inserts have all returned
				// without an exception.
				return ResultUtil.disposeResult("0", "新增券类型号:" + erpCouponDefinitionCode + "成功").toString();
			} else {
				logger.info("示例公司线下系统不支持日期区间以外的有效期类型");
				return ResultUtil.disposeResult("-1", "示例公司线下系统不支持日期区间以外的有效期类型").toString();
			}

		} catch (Exception e) {
			// Also catches JSON parse errors and exceptions rethrown by getDjbh, so handle returns
			// a "-1" string for them instead of throwing.
			logger.info("新增券类型号失败，失败原因：" + e.getMessage());
			return ResultUtil.disposeResult("-1", "新增券类型号失败，失败原因：" + e.getMessage()).toString();
		}
	}

	// 获取编号
	public String getDjbh(String tableName, String prefix) throws Exception {
		// The SQL takes the last six characters of the highest DJBH with this prefix and adds 1.
		// For example, if the highest number is CZKZCD000041, this returns 42, which becomes
		// CZKZCD000042.
		String getDjbhSql = "select top 1 right(djbh,6)+1 as djbh from " + tableName + " where DJBH like '" + prefix
				+ "%' order by djbh desc";
		String djbh = "";
		try {
			JSONObject getDjbhRrsult = QueryEngine.queryJSONObject(getDjbhSql, new Object[] {});
			// A null result is treated as an empty table for this prefix, so numbering starts at
			// 000001.
			if (getDjbhRrsult != null) {
				djbh = prefix + String.format("%06d", getDjbhRrsult.optInt("djbh"));
			} else {
				djbh = prefix + "000001";
			}

		} catch (Exception e) {
			logger.info("查询" + tableName + "表编号失败,异常原因：" + e.getMessage());
			// Rethrown after logging, so the caller's outer catch turns it into a "-1" result.
			throw e;
		}
		return djbh;
	}

}
