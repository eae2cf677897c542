/*
 * Binds one coupon number to a member. It loads the coupon's detail row, its batch row and the
 * batch category, then takes a new issue-document number under a database lock. It records the
 * binding in the coupon, issue header, issue detail and voucher tables. The expiry comes from the
 * detail row or, when that is empty, from today plus the batch's yxqx months. Affected-row counts
 * of three writes are summed, and a total below three ends in ApiException, while lookup failures
 * return a "-1" result instead.
 */
package com.quatatec.serviceImpl;

import com.quatatec.common.ApiException;
import com.quatatec.interfaces.BaseInterface;
import com.quatatec.util.jdbc.QueryEngineCoupon;
import com.quatatec.util.tools.LoggerFactory;
import com.quatatec.util.tools.ResultUtil;
import com.quatatec.util.tools.StringUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.springframework.stereotype.Service;


@Service
public class SingleCouponBindServiceImpl implements BaseInterface {
	private static Logger logger =LoggerFactory.getLogger(SingleCouponBindServiceImpl.class,"ToSendTicket");
	@Override
	public String handle(String procedureName,String brand, String params) throws Exception {
		logger.info("获取参数信息:{}",params);
		JSONObject param = new JSONObject(params);
		String couponCode = param.optString("couponCode", "");
		String erpId = param.optString("erpId", "");
		String offlineCardNo = param.optString("offlineCardNo", "");
		// Only couponCode and offlineCardNo are required here; erpId is checked later by the
		// member lookup.
		if(StringUtil.isNull(couponCode)||StringUtil.isNull(offlineCardNo)){
			return ResultUtil.disposeResult("-1", "券号couponCode或线下会员卡号offlineCardNo为空,券绑定失败").toString();
		}
		// Only detail rows with state 2 match, and yxrq comes back formatted as a yyyyMMdd string.
		String czkzcdmxSql="select pid,org_id,zd_id,bz,csmm1,date_format(from_unixtime(yxrq),'%Y%m%d') as yxrq,yxqx from ipos_czkzcdmx where czkdm=? and state=2";
		JSONObject czkzcdmx;
		try {
			czkzcdmx = QueryEngineCoupon.queryJSONObject(czkzcdmxSql, couponCode);
		} catch (Exception e) {
			e.printStackTrace();
			logger.info("验证优惠券号出错！");
			return ResultUtil.disposeResult("-1", "优惠券绑定会员失败！").toString();
		}
		logger.info("优惠券信息:"+czkzcdmx);
		if(StringUtil.isNull(czkzcdmx)){
			logger.info("优惠券号不存在！");
			return ResultUtil.disposeResult("-1", "优惠券号不存在！").toString();
		}

		String czkzcdSql="select syfw,sysp,lb_id,je,yxqx,kjjf from ipos_czkzcd where id=? order by id desc limit 1";
		JSONObject czkzcd;
		try {
			// The detail row's pid points to the batch row in ipos_czkzcd.
			czkzcd = QueryEngineCoupon.queryJSONObject(czkzcdSql, czkzcdmx.optInt("pid"));
		} catch (Exception e) {
			e.printStackTrace();
			logger.info("查询储值卡制成单数据出错！");
			return ResultUtil.disposeResult("-1", "优惠券绑定会员失败！").toString();
		}
		String czklbSql="SELECT spzk,lqlx,lbmc from ipos_czklb where id=?";
		// This category's lqlx picks the voucher column below, and its lbmc becomes the voucher
		// name.
		JSONObject lb = QueryEngineCoupon.queryJSONObject(czklbSql, czkzcd.optInt("lb_id"));

		String lqfddSql="SELECT id,djbh from ipos_vipfq where 1=? ORDER BY id DESC limit 1 for update";
		// The named MySQL lock, waited for up to 60 seconds, and the FOR UPDATE read of the latest
		// header together serialise number generation between concurrent binds.
		QueryEngineCoupon.queryCount("select get_lock('ipos_djbh', 60)");
		JSONObject lqfdd = QueryEngineCoupon.queryJSONObject(lqfddSql, 1);
		// The prefix is five characters long, which matches the substring(5) that strips it from
		// the latest number.
		String qh="lqffd";
		String oo="000000";
		// next document number: prefix plus the zero-padded successor of the latest number
		String djbh=qh+(oo.substring((String.valueOf(Integer.parseInt(lqfdd.optString("djbh","").substring(5))+1)).length())+(Integer.parseInt(lqfdd.optString("djbh","").substring(5))+1));

		String vipSql="SELECT xl_id,lb_id,vpmc,vpdm,sj,gk_id,dqjf FROM ipos_vip where id=?";
		// erpId is used as the membership row id.
		JSONObject vip = QueryEngineCoupon.queryJSONObject(vipSql, erpId);
		if(vip == null){
			return ResultUtil.disposeResult("-1", "会员:" + erpId + "不存在,券绑定失败").toString();
		}

		Date now = new Date();
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String str = dateFormat.format(now);

		// optInt turns the eight-digit yyyyMMdd string into a number; an empty string yields 0 and
		// is replaced below.
		int yxrq= czkzcdmx.optInt("yxrq");
		if(StringUtil.isNull(czkzcdmx.optString("yxrq",""))) {
			try {
				SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
				// Formatting and re-parsing today drops the time of day before yxqx months are
				// added. A yxqx of 3, for example, gives the date three months from today as a
				// yyyyMMdd number.
				Date nn=sdf.parse(sdf.format(now));
				Calendar calendar = Calendar.getInstance();
				calendar.setTime(nn);
				calendar.add(Calendar.MONTH, czkzcdmx.optInt("yxqx"));
				String dd = sdf.format(calendar.getTime());
				yxrq=Integer.valueOf(dd);
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}

		String updateCzksql="update ipos_czk set vip_id = ?  where czkdm = ?";
		// The coupon is assigned to the member before the issue records are written.
		QueryEngineCoupon.doUpdate(updateCzksql,erpId,couponCode);
		logger.info("更新ipos_czk表券:{}所属会员:{}",couponCode,erpId);

		// org_id is fixed to 1, zd_id to 0 and vpsl to 1. The yyyyMMdd number is converted by
		// unix_timestamp for rq_end, while rq and rq_start take the current time.
		String insVipTicketSql="INSERT into ipos_vipfq(djbh,rq,org_id,zd_id,xl_id,lb_id,czklb_id,kjjf,vpsl,rq_start,rq_end,bz,yxrq_kz) VALUES(?,unix_timestamp(?),1,0,?,?,?,?,1,unix_timestamp(?),unix_timestamp(?),?,1)";
		long vipfqId = QueryEngineCoupon.doInsert(insVipTicketSql,djbh,str,vip.optInt("xl_id"),vip.optInt("lb_id"),czkzcd.optInt("lb_id"),czkzcd.optInt("kjjf"),str,yxrq,param.optString("description",""));
		String insVipTicketmxSql="INSERT into ipos_vipfqmx(pid,vp_id,vpdm,vpmc,sj,gk_id,dqjf,lqdm,yxrq,je,qyrq,bz,pwd,kjjf) VALUES(?,?,?,?,?,?,?,?,unix_timestamp(?),?,unix_timestamp(?),?,?,?)";
		// The header id links this detail row through pid, and the coupon detail's csmm1 becomes
		// pwd. The count returned here starts the total that is checked at the end.
		long num = QueryEngineCoupon.doSave(insVipTicketmxSql,vipfqId,erpId,vip.optString("vpdm",""),vip.optString("vpmc",""),vip.optString("sj",""),vip.optInt("gk_id"),vip.optInt("dqjf"),couponCode,yxrq,czkzcd.optInt("je"),str,param.optString("description",""),czkzcdmx.optString("csmm1",""),czkzcd.optInt("kjjf"));
		// When the batch's sysp is 1, its ipos_czkzcdsp rows are read, and a read error returns a
		// "-1" result.
		if(czkzcd.optInt("sysp")==1){
			String validdate="SELECT id,spjs from ipos_czkzcdsp where pid=?";
			JSONObject sp_validdate;
			try {
				sp_validdate = QueryEngineCoupon.queryJSONObject(validdate, czkzcdmx.optInt("pid"));
		} catch (Exception e) {
			e.printStackTrace();
			logger.info("查询商品编号失败！");
			return ResultUtil.disposeResult("-1", "优惠券绑定会员失败！").toString();
		}
		}
		// The detail row is set to state 2, and its affected count is added to the total.
		String up_czkzcdmxSql = "update ipos_czkzcdmx set state=2 where czkdm=?";
		num += QueryEngineCoupon.doUpdate(up_czkzcdmxSql,couponCode);

		String end_time = String.valueOf(yxrq);
		String ins_wx_ticket_sql = "";
		// lqlx 1 stores je in AMT_ACOUNT and lqlx 2 stores it in VOU_DIS. Both statements take the
		// same parameters, with the current time as start date and the expiry as valid date, each
		// formatted by date_format.
		if(lb.optInt("lqlx")==1){
			ins_wx_ticket_sql = "insert c_singlevouchers(VOU_TYPENO,BATCHNO,TICKNAME,VOUCHERS_NO, VOU_TYPE, AMT_ACOUNT, START_DATE, VALID_DATE, CREATIONDATE, MODIFIEDDATE) values(?,?,?,?,?,?,date_format(?,'%Y%m%d'),date_format(?,'%Y%m%d'),?,?)";
		}else if(lb.optInt("lqlx")==2){
			ins_wx_ticket_sql = "insert c_singlevouchers(VOU_TYPENO,BATCHNO,TICKNAME,VOUCHERS_NO, VOU_TYPE, VOU_DIS, START_DATE, VALID_DATE, CREATIONDATE, MODIFIEDDATE) values(?,?,?,?,?,?,date_format(?,'%Y%m%d'),date_format(?,'%Y%m%d'),?,?)";
		}
		num += QueryEngineCoupon.doSave(ins_wx_ticket_sql,couponCode,param.optString("precode",""),lb.optString("lbmc",""),couponCode,lb.optInt("lqlx"),czkzcd.optInt("je"),str,end_time,str,str);
		// The detail insert, state update and voucher insert together must affect at least three
		// rows; a lower total throws ApiException.
		if(num<3){
			logger.info("单张优惠券绑定会员失败！");
			throw new ApiException("单张优惠券绑定会员失败！");
		}
		logger.info("微会员单一发券完成！ticketno："+couponCode);
		return ResultUtil.disposeResult("0", "单张优惠券绑定会员成功！！").toString();
	}
	}
