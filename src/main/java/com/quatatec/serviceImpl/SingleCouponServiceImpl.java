/*
 * Issues one coupon to one member by writing a chain of linked rows: a stored-value card
 * production order with its scope, issue, product and detail rows, a member pickup order with its
 * detail row, and the card record with its product and store scope rows. handle reads all input
 * from a JSON string and returns success at once if the coupon number already has a
 * production-order detail row. It then looks up the coupon category by code and the member by card
 * number, and fails when either is missing. The pickup and production order numbers are each the
 * latest stored number plus one, read with SELECT ... FOR UPDATE after taking a named database
 * lock. The id returned by each header insert becomes the pid of the rows that follow, so the
 * inserts must keep this order; results are ResultUtil JSON with code "0" for success or "-1" for
 * failure, returned as strings.
 */
package com.quatatec.serviceImpl;

import com.quatatec.interfaces.BaseInterface;
import com.quatatec.util.jdbc.QueryEngine;
import com.quatatec.util.tools.LoggerFactory;
import com.quatatec.util.tools.ResultUtil;
import com.quatatec.util.tools.StringUtil;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.springframework.stereotype.Service;

/**
 * 单张发卷类
 *
 */
@Service
public class SingleCouponServiceImpl implements BaseInterface {
    private static Logger logger = LoggerFactory.getLogger(SingleCouponServiceImpl.class, "ToSendTicket");

    private static final String QUERY_CZKLB_BY_LBMC_SQL = "select id,spzk,lqzk from ipos_czklb where lbmc=?";
    //查询lqffd
    private static final String QUERY_VIPFQ_SQL = "SELECT id,djbh from ipos_vipfq where 1=? ORDER BY id DESC limit 1";
    private static final String QUERY_VIP_BY_CODE_SQL = "SELECT id,pid,xl_id,lb_id,vpmc,vpdm,sj,gk_id,dqjf,org_id,zd_id FROM ipos_vip where vpdm=?";
    private static final String QUERY_CZKZCD_SQL = "SELECT id,djbh from ipos_czkzcd where 1=1 GROUP BY id DESC limit 1";
    //新增ipos_czkzcd
    private static final String INSERT_CZKZCD_SQL = "INSERT into ipos_czkzcd(djbh,rq,lb_id,syfw,sysp,je,dj,bmqz,bmcd,zdjz,yxrq,zksl,zkje,tfsl,tfje,csmm1,spzk,lqzk,lqlx,tfzdjz,sp,tf,spr,zdrq,org_id,ksrq,jhfs) VALUES(?,unix_timestamp(?),?,?,?,?,?,?,?,1,unix_timestamp(?),1,?,1,?,?,?,?,?,1,1,1,'系统管理员',UNIX_TIMESTAMP(NOW()),?,UNIX_TIMESTAMP(NOW()),'1')";

    //新增ipos_vipfq
    private static final String INSERT_VIPFQ_SQL = "INSERT into ipos_vipfq(djbh,rq,org_id,zd_id,xl_id,lb_id,kjjf,vpsl,rq_start,rq_end,bz,yxrq_kz,czklb_id,spr,sprq ,zdr,zdrq,sp) VALUES(?,unix_timestamp(?),?,?,?,?,0,1,unix_timestamp(?),unix_timestamp(?),?,1,?,'系统管理员',UNIX_TIMESTAMP(NOW()),'系统管理员',UNIX_TIMESTAMP(NOW()),1)";
    //新增ipos_czkzcdsp
    private static final String INSERT_CZKZCDSP_SQL = "INSERT into ipos_czkzcdsp(pid,spms,jtsp) VALUES(?,?,1)";
    //新增ipos_vipfqmx
    private static final String INSERT_VIPFQMX_SQL = "INSERT into ipos_vipfqmx(pid,vp_id,vpdm,vpmc,sj,gk_id,dqjf,lqdm,yxrq,je,qyrq,bz) VALUES(?,?,?,?,?,?,?,?,unix_timestamp(?),?,unix_timestamp(?),?)";
    //新增ipos_czkzcdmx
    private static final String INSERT_CZKZCDMX_SQL = "INSERT into ipos_czkzcdmx(pid,czkdm,state,csmm1,yxrq,org_id,zd_id,bh) VALUES(?,?,2,?,unix_timestamp(?),?,?,1)";
    private static final String INSERT_CZK_SQL = "insert into ipos_czk(czkdm ,status,qy,dqje,czje,zcje,lb_id,syfw,spzk,lqzk,zkqkxfjs,lqlx,org_id,zd_id,vip_id,sj,qyrq,ksrq,gk_id,cz_yxrq) " +
            "values(?,1,1,?,?,?,?,?,0,?,?,?,?,?,?,?,unix_timestamp(?),UNIX_TIMESTAMP(date_sub(NOW(), interval 1 day)),?,UNIX_TIMESTAMP(?))";
    private static final String INSERT_CZKFW_SQL = "insert  into ipos_czkfw(pid,org_id,lastchanged) values(?,?,now()) ";
    private static final String INSERT_CZKZCDFW_SQL = "insert into ipos_czkzcdfw (pid,org_id,lastchanged) values(?,?,now())";
    private static final String INSERT_CZKZCDTF_SQL = "insert into ipos_czkzcdtf(pid,org_id,tfr,tf,tfrq,yxrq,lastchanged)" +
            "values(?,?,'系统管理员',1,UNIX_TIMESTAMP(NOW()),UNIX_TIMESTAMP(NOW()),now())";

    /**
     * 单张发券：根据券类别编码couponDefinitionCode到ipos_czklb找到相应的类别，为ipos_vip中的会员生成领取单
     * （ipos_vipfq、ipos_vipfqmx）、储值卡制成单（ipos_czkzcd及其明细）和储值卡资料（ipos_czk）。
     * 必填参数：couponCode(券号)、memberCode(线下会员卡号)、preferentialType(券类型)。
     */
    @Override
    public String handle(String procedureName, String brand, String params) throws Exception {
        // Logs the full params string, including coupon code and member card number, before any
        // check.
        logger.info("{} {} {}", procedureName, brand, params);

        // new JSONObject throws on malformed JSON, and this is outside any try, so the exception
        // leaves handle instead of becoming a "-1" result.
        JSONObject param = new JSONObject(params);
        // Every optString falls back to "", so an absent key acts like an empty value in the
        // StringUtil checks below.
        String couponCode = param.optString("couponCode", "");//劵码
        String couponName = param.optString("couponName", "");//优惠券名称
        String couponDefinitionCode = param.optString("couponDefinitionCode", "");//券类别编码
        String sendBusinessId = param.optString("sendBusinessId", "");
        String preferentialType = param.optString("preferentialType", "");
        String validDateStartConvert = param.optString("validDateStartConvert", "");
        String validDateEndConvert = param.optString("validDateEndConvert", "");
        String storeWhitelist = param.optString("storeWhitelist", "");
        String commodityWhitelist = param.optString("commodityWhitelist", "");
        Integer minConsume = Integer.valueOf(param.optInt("minConsume"));
        // A missing minDiscount yields 0.0. It is on a ten-point scale and is divided by ten
        // further down.
        Double discount = param.optDouble("minDiscount", 0.0);
        String tagPriceLimitConvert = param.optString("tagPriceLimitConvert", "");
        String memberCode = param.optString("memberCode", "");
        // optInt returns 0 when money is absent or not numeric, and that value then fills every
        // amount column.
        Integer money = param.optInt("money");
        // The coupon code and member card number are checked first and the coupon type second;
        // both failures end in the same "-1" message.
        if (!StringUtil.isNull(couponCode) && !StringUtil.isNull(memberCode)) {
            if (!StringUtil.isNull(preferentialType)) {
                logger.info("券验证开始");
                // Duplicate guard: a successful issue writes an ipos_czkzcdmx row carrying this
                // coupon code, so a repeated request for the same code returns success without
                // writing again.
                String mxCoupon="select count(1) from ipos_czkzcdmx where czkdm = ?";
                try {
                    int queryCount = QueryEngine.queryCount(mxCoupon, new Object[]{couponCode});
                    // Any count other than 0, including 2 or more, counts as already issued.
                    if(queryCount!=0) return ResultUtil.disposeResult("0", "单张发券成功！").toString();
                } catch (Exception e) {
                    e.printStackTrace();

                    logger.info("查询ipos_czkzcdmx失败:" + e.getMessage());
                    return ResultUtil.disposeResult("-1", "单张发券失败").toString();
                }
                logger.info("券验证结束");



                Double minDiscount = 0.0;

                if (null != discount) {
                    // Converts the ten-point discount to a fraction: minDiscount 8.5 gives 0.85.
                    // This value is written as spzk on both the production order and the card.
                    minDiscount = discount / 10.0;

                }

                //根据券类别编码查询ipos_czklb
                String lbCode = "";
                lbCode = couponDefinitionCode;
                logger.info("查询ipos_czklb开始");
                // The category is matched by lbdm, which holds couponDefinitionCode, not by name.
                // The id, lqzk and bds of this row feed the later inserts.
                String lbSql = "select id,spzk,lqzk,bds from ipos_czklb where lbdm=?";

                JSONObject lb = null;//查询得到单张发券券类别信息
                try {
                    lb = QueryEngine.queryJSONObject(lbSql, new Object[]{lbCode});

                } catch (Exception e) {
                    e.printStackTrace();

                    logger.info("查询ipos_czklb失败：" + e.getMessage());
                    return ResultUtil.disposeResult("-1", "单张发券失败").toString();


                }
                logger.info("单张发券券类别信息" + lb);
                //判断存不存在该券类别
                if (StringUtil.isNull(lb)) {
                    logger.info("该券类别不存在" + couponName);
                    return ResultUtil.disposeResult("-1", "单张发券失败").toString();
                }
                logger.info("查询ipos_czklb结束");
                logger.info("查询ipos_vipfq开始");
                String lqfddSql = "SELECT id,djbh from ipos_vipfq where 1=? ORDER BY id DESC limit 1 for update";
                String qh = "lqffd";//领用单前缀
                String oo = "000000";
                // This default stays when ipos_vipfq has no rows, because lqfdd is then null and
                // the increment below is skipped.
                String djbh = "lqffd000000";
                try {
                    //取单号前先占用单号锁，连接在事务结束后关闭时释放，同时取号的请求依次进行
                    QueryEngine.queryCount("select get_lock('ipos_djbh', 60)");
                    JSONObject lqfdd = QueryEngine.queryJSONObject(lqfddSql, new Object[]{1});
                    if (lqfdd != null) {
                        // Strips the five-letter prefix, adds one, and left-pads to six digits by
                        // cutting the pad to length. For example, lqffd000041 gives 41+1=42; "42"
                        // has length 2, "000000".substring(2) is "0000", and the result is
                        // lqffd000042. A seven-digit next number makes substring throw, and a
                        // non-numeric suffix makes parseInt throw; the catch turns either into a
                        // "-1" result.
                        djbh = qh + oo
                                .substring(String.valueOf(Integer.parseInt(lqfdd.optString("djbh", "").substring(5)) + 1).length())
                                + (Integer.parseInt(lqfdd.optString("djbh", "").substring(5)) + 1);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    logger.info("查询ipos_vipfq失败：" + e.getMessage());
                    return ResultUtil.disposeResult("-1", "单张发券失败").toString();
                }
                logger.info("查询ipos_vipfq结束");


                logger.info("查询ipos_vip开始");
                JSONObject vip = null;
                String vipSql = "SELECT id,pid,xl_id,lb_id,vpmc,vpdm,sj,gk_id,dqjf,org_id,zd_id FROM ipos_vip where vpdm=?";
                try {
                    // The member is found by offline card number vpdm. Its id, pid, xl_id, lb_id,
                    // org_id, zd_id and contact fields are copied into the rows below.
                    vip = QueryEngine.queryJSONObject(vipSql, new Object[]{memberCode});

                } catch (Exception e) {
                    logger.info("查询ipos_vip失败：" + e.getMessage());
                    e.printStackTrace();
                    return ResultUtil.disposeResult("-1", "单张发券失败").toString();


                }

                if (StringUtil.isNull(vip)) {
                    logger.info("该会员不存在" + "  vpdm=" + memberCode);
                    return ResultUtil.disposeResult("-1", "单张发券失败").toString();
                }
                // org_id and zd_id come from the member, so most rows of this issue carry the
                // member's organisation and terminal ids.
                String org_id=vip.optString("org_id");
                String zd_id=vip.optString("zd_id");
                logger.info("查询ipos_vip结束");
                logger.info("查询ipos_czkzcd开始");
                String czkzcddbhSql = "SELECT id,djbh from ipos_czkzcd where 1=? GROUP BY id DESC limit 1 for update";
                String a1 = "czkzcd";//储值卡制成单号前缀
                String a2 = "000000";
                String zcdbh = "czkzcd000000";
                try {
                    JSONObject czkzcddbh = QueryEngine.queryJSONObject(czkzcddbhSql, new Object[]{1});
                    if (czkzcddbh != null) {
                        // Uses the same increment-and-pad step as the pickup number, with the
                        // six-letter prefix czkzcd: czkzcd000123 becomes czkzcd000124. When no row
                        // exists, czkzcd000000 stays.
                        zcdbh = a1 + a2
                                .substring(String.valueOf(Integer.parseInt(czkzcddbh.optString("djbh", "").substring(6)) + 1).length())
                                + (Integer.parseInt(czkzcddbh.optString("djbh", "").substring(6)) + 1);
                    }
                } catch (Exception e) {
                    logger.info("查询ipos_czkzcd失败：" + e.getMessage());
                    e.printStackTrace();
                    return ResultUtil.disposeResult("-1", "单张发券失败").toString();


                }
                logger.info("查询ipos_czkzcd结束");
                // num adds up the row counts returned by the doSave calls below.
                int num = 0;
                int syfw = 0;
                Integer sysp = 1;
                // syfw is 2 when a store whitelist is given and 0 otherwise. It is written to both
                // the production order and the card.
                if (StringUtil.isNotNull(storeWhitelist)) {
                    syfw = 2;

                }
                // sysp stays 1 only when a product whitelist is given.
                if (!StringUtil.isNotNull(commodityWhitelist)) {
                    sysp = 0;

                }
                Double spzk = 1.0;
                // Integer.valueOf throws NumberFormatException for a non-numeric coupon type, and
                // this is outside any try, so the exception leaves handle. Type 1 leaves spzk at
                // 1.0; type 2 sets it to discount over ten.
                if (Integer.valueOf(preferentialType).intValue() == 1) {

                    Double spzkl = param.optDouble("discount", 1.0);
                } else if (Integer.valueOf(preferentialType).intValue() == 2) {
                    spzk = param.optDouble("discount", 1.0) / 10.0;
                }
                Date now = new Date();
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                // The current time in this format becomes rq of both order headers through
                // unix_timestamp.
                String str = dateFormat.format(now);
                // Builds a four-digit code: nextInt(10000) gives 0 to 9999, and the loop left-pads
                // with zeros, so 37 becomes "0037". The code is stored as csmm1 on the production
                // order and its detail, and as pwd on the pickup detail.
                SecureRandom random = new SecureRandom();
                String fourRandom = random.nextInt(10000) + "";
                int randLength = fourRandom.length();
                if (randLength < 4) {
                    for (int i = 1; i <= 4 - randLength; i++)
                        fourRandom = "0" + fourRandom;
                }

                logger.info("新增储值卡制成单开始1");
                long czkzcdId = 0;
                // In the production-order header, zdjz, zksl, tfsl, sp and tf are fixed at 1, spr
                // is the literal system administrator, and jhfs is '3'.
                String insczkzcdSql = "INSERT into ipos_czkzcd(djbh,rq,lb_id,syfw,sysp,je,dj,bmqz,bmcd,zdjz,yxrq,zksl,zkje,tfsl,tfje,csmm1,lqzk,lqlx,tfzdjz,sp,tf,spr,zdrq,org_id,ksrq,jhfs,spzk) VALUES(?,unix_timestamp(?),?,?,?,?,?,?,?,1,unix_timestamp(?),1,?,1,?,?,?,?,1,1,1,'系统管理员',UNIX_TIMESTAMP(NOW()),?,UNIX_TIMESTAMP(NOW()),'3',?)";

                try {
                    // couponCode.substring(0, 5) becomes bmqz and the full length becomes bmcd, so
                    // a code shorter than five characters throws here and returns "-1". money
                    // fills je, dj, zkje and tfje alike, and the category's lqzk is read as an
                    // int. The returned id is the pid of the scope, issue, product and detail
                    // rows.
                    czkzcdId = QueryEngine.doInsert(insczkzcdSql, new Object[]{zcdbh, str, lb.optInt("id"), syfw, sysp, money, money, couponCode.substring(0, 5), couponCode.length(), validDateEndConvert, money, money, fourRandom, lb.optInt("lqzk"), preferentialType, org_id,minDiscount});

                } catch (Exception e) {
                    e.printStackTrace();
                    logger.info("新增ipos_czkzcd失败：" + e.getMessage());
                    return ResultUtil.disposeResult("-1", "单张发券失败").toString();
                }
                String czkzcdfwsql = "insert into ipos_czkzcdfw (pid,org_id,lastchanged) values(?,?,now())";
                logger.info("新增ipos_czkzcdfw");
                try {
                    // Writes a scope row without a zd_id, stamped with the member's org_id.
                    QueryEngine.doInsert(czkzcdfwsql, new Object[]{czkzcdId, org_id});
                } catch (Exception e) {
                    e.printStackTrace();
                    logger.info("新增ipos_czkzcdfw失败：" + e.getMessage());
                    return ResultUtil.disposeResult("-1", "单张发券失败").toString();
                }

                String czkzcdtf = "insert into ipos_czkzcdtf(pid,org_id,tfr,tf,tfrq,yxrq,lastchanged)values(?,?,'系统管理员',1,UNIX_TIMESTAMP(NOW()),UNIX_TIMESTAMP(NOW()),now())";
                logger.info("新增ipos_czkzcdtf");
                try {
                    // Writes tf 1, with tfrq and yxrq both taken from NOW().
                    QueryEngine.doInsert(czkzcdtf, new Object[]{czkzcdId, org_id});
                } catch (Exception e) {
                    e.printStackTrace();
                    logger.info("新增ipos_czkzcdtf失败：" + e.getMessage());
                    return ResultUtil.disposeResult("-1", "单张发券失败").toString();
                }
                logger.info("新增储值卡制成单开始2");
                // In the pickup order header, org_id is the literal 1 and zd_id is 0, not the
                // member's ids. czklb_id links the order to the category.
                String insVipTicketSql = "INSERT into ipos_vipfq(djbh,rq,org_id,zd_id,xl_id,lb_id,kjjf,vpsl,rq_start,rq_end,yxrq_kz,czklb_id,sp) VALUES(?,unix_timestamp(?),1,0,?,?,0,1,unix_timestamp(?),unix_timestamp(?),1,?,1)";
                long vipfqId = 0;
                try {
                    // Both validity bounds are parsed as int before unix_timestamp receives them.
                    // A non-integer string throws NumberFormatException, which the catch turns
                    // into "-1".
                    vipfqId = QueryEngine.doInsert(insVipTicketSql, new Object[]{djbh, str, vip.optInt("xl_id"), vip.optInt("lb_id"), Integer.parseInt(validDateStartConvert), Integer.parseInt(validDateEndConvert), lb.optInt("id")});
                } catch (Exception e) {
                    e.printStackTrace();
                    logger.info("新增ipos_vipfq失败：" + e.getMessage());
                    return ResultUtil.disposeResult("-1", "单张发券失败").toString();
                }
                // The whole comma-separated product whitelist is stored as one spms value on the
                // production order. It is split per product only for the card further down.
                if (StringUtil.isNotNull(commodityWhitelist)) {
                    String insVipTicketmxSql = "INSERT into ipos_czkzcdsp(pid,spms,jtsp) VALUES(?,?,1)";

                    try {
                        num += QueryEngine.doSave(insVipTicketmxSql, new Object[]{czkzcdId, commodityWhitelist});
                    } catch (Exception e) {
                        e.printStackTrace();
                        logger.info("新增ipos_czkzcdsp失败：" + e.getMessage());
                        return ResultUtil.disposeResult("-1", "单张发券失败").toString();


                    }

                }

                // The pickup detail row copies the member's fields, uses the coupon code as lqdm,
                // takes je from the raw money string rather than the parsed int, and stores the
                // four-digit code as pwd.
                String insVipTicketmxSql = "INSERT into ipos_vipfqmx(pid,vp_id,vpdm,vpmc,sj,gk_id,dqjf,lqdm,yxrq,je,qyrq,bz,pwd) VALUES(?,?,?,?,?,?,?,?,unix_timestamp(?),?,unix_timestamp(?),?,?)";

                try {
                    num += QueryEngine.doSave(insVipTicketmxSql, new Object[]{vipfqId, vip.optInt("id"), vip.optString("vpdm", ""), vip.optString("vpmc", ""), vip.optString("sj", ""), vip.optInt("gk_id"), vip.optInt("dqjf"), couponCode, Integer.parseInt(validDateEndConvert), param.optString("money", ""), Integer.parseInt(validDateStartConvert), "", fourRandom});
                    // This production-order detail row has state 2 and carries the coupon code
                    // that the duplicate check at the start looks for. It is written only after
                    // the pickup detail insert returned.
                    String inczkmxsSql = "INSERT into ipos_czkzcdmx(pid,czkdm,state,csmm1,yxrq,org_id,zd_id,bh) VALUES(?,?,2,?,unix_timestamp(?),?,?,1)";
                    try {
                        num += QueryEngine.doSave(inczkmxsSql, new Object[]{czkzcdId, couponCode, fourRandom, Integer.parseInt(validDateEndConvert), vip.optString("org_id"), zd_id});
                    } catch (Exception e) {
                        logger.info("新增ipos_czkzcdmx失败：" + e.getMessage());
                        e.printStackTrace();

                        // Returning here keeps this failure's own log line, so the outer catch
                        // with its ipos_vipfqmx message is not reached.
                        return ResultUtil.disposeResult("-1", "单张发券失败").toString();

                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    logger.info("新增ipos_vipfqmx失败：" + e.getMessage());
                    return ResultUtil.disposeResult("-1", "单张发券失败").toString();

                }
                logger.info("新增储值卡制成单开始3");
                logger.info("新增储值卡资料表开始");
                // The card's lqzk is 1.0 for type 1 and otherwise discount over ten, so discount 8
                // gives 0.8. Every type other than 1 is scaled here, not only type 2.
                Double czklqzk = 1.0;
                if (Integer.valueOf(preferentialType).intValue() == 1) {
                    czklqzk = 1.0;
                } else {
                    czklqzk = param.optDouble("discount", 1.0) / 10.0;
                }
                long czkId = 0;
                String inczk = "insert into ipos_czk(czkdm ,status,qy,dqje,czje,zcje,lb_id,syfw,lqzk,lqlx,org_id,zd_id,vip_id,sj,qyrq,ksrq,gk_id,cz_yxrq,sysp,spzk,bds) " +
                        "values(?,1,1,?,?,?,?,?,?,?,?,?,?,?,unix_timestamp(?),UNIX_TIMESTAMP(?),?,UNIX_TIMESTAMP(?),?,?,?)";

                try {
                    // The card record is keyed by the coupon code. money fills dqje, czje and
                    // zcje; qyrq and ksrq both take the validity start; cz_yxrq takes the end;
                    // gk_id takes the member's pid; bds comes from the category row. The returned
                    // id is the pid of the product and store scope rows.
                    czkId = QueryEngine.doInsert(inczk, new Object[]{couponCode, money, money, money, lb.optInt("id"), syfw, czklqzk, preferentialType, org_id, zd_id, vip.optString("id"), vip.optString("sj"), validDateStartConvert, validDateStartConvert, vip.optString("pid"), validDateEndConvert, sysp, minDiscount, lb.optInt("bds")});
                } catch (Exception e) {
                    e.printStackTrace();
                    logger.info("新增ipos_czk失败：" + e.getMessage());
                    return ResultUtil.disposeResult("-1", "单张发券失败").toString();

                }
                // From here to the success result, the inserts are outside try blocks, so a
                // database error leaves handle as an exception rather than a "-1" result.
                if (StringUtil.isNotNull(commodityWhitelist)) {
                    String insertCzkSpSql = "INSERT into ipos_czksp(pid,spms,jtsp,tn_id,xh) VALUES(?,?,1,0,0)";
                    // The product scope header holds the full whitelist string, and its id becomes
                    // the pid of the per-product rows.
                    long czkspId = QueryEngine.doInsert(insertCzkSpSql, new Object[]{czkId, commodityWhitelist});
                    String[] split = commodityWhitelist.split(",");
                    for (String sp : split) {
                        // INSERT ... SELECT copies the newest product with this exact spdm, taking
                        // its id, its code, and its bzsj as ckj. Codes are used exactly as split,
                        // spaces included, and a code with no match inserts nothing without
                        // raising an error.
                        String insertCzkSpMx = "insert into ipos_czkspmx(pid,tn_id,xh,sp_id,spdm,ckj) select ?,0,0,id,spdm,bzsj from com_base_shangpin where spdm = ? order by id desc limit 1";
                        QueryEngine.doUpdate(insertCzkSpMx, new Object[]{czkspId, sp});
                    }
                }

                logger.info("新增储值卡资料表结束");

                // With a store whitelist, one scope row is written per store code, with zd_id
                // looked up by khdm; a code with no match leaves zd_id NULL through the scalar
                // subquery. Without a whitelist, a single row without a zd_id is written.
                if (StringUtil.isNotNull(storeWhitelist)) {
                    String[] splitStr = storeWhitelist.split(",");
                    for (String fw : splitStr) {
                        logger.info("新增储值卡适用范围");
                        String inczkfwsql = "insert  into ipos_czkfw(pid,org_id,zd_id,lastchanged) values(?,?,(SELECT id from com_base_kehu where khdm = ?),now())";
                        QueryEngine.doUpdate(inczkfwsql, new Object[]{czkId, org_id, fw});
                    }
                } else {
                    String inczkfwsql = "insert  into ipos_czkfw(pid,org_id,lastchanged) values(?,?,now()) ";
                    logger.info("新增储值卡适用范围");
                    QueryEngine.doInsert(inczkfwsql, new Object[]{czkId, org_id});
                }
                logger.info("新增储值卡制成单结束4");
                // Success is reported only after all rows above were written.
                return ResultUtil.disposeResult("0", "单张发券成功！").toString();

            }
            // Reached when the coupon type is empty, although the message names all three fields.
            return ResultUtil.disposeResult("-1", "券号couponCode或线下会员卡号memberCode或券类型preferentialType为空,单张发券失败").toString();
        }
        // Reached when the coupon code or member card number is empty.
        return ResultUtil.disposeResult("-1", "券号couponCode或线下会员卡号memberCode或券类型preferentialType为空,单张发券失败").toString();
    }
}
