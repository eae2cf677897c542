/*
 * Drives one coupon through the HTTP API in a fixed order. Each test builds on the rows that the
 * one before it left, since the data is loaded once per class. It checks the ipos and voucher
 * tables after each step, then that bad input is refused and that concurrent issues get distinct
 * document numbers.
 */
package com.quatatec;

import com.quatatec.util.jdbc.QueryEngine;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Coupon chain on one coupon: singlecoupon, singlecouponbind, usecoupon, cancelusecoupon, givecoupon.
 */
class CouponApiTest extends ApiTestBase {

    private static final String COUPON = "CP0000000001";

    @BeforeAll
    void loadRows() throws Exception {
        // Loaded once, unlike the card tests, so the @Order sequence must be kept; a test run
        // alone may find the coupon in another state.
        runSqlFile("/ipos-test-data.sql");
    }

    private int state() {
        // The coupon's detail-row state, which the tests expect to be 2 after an issue or a cancel
        // and 5 after a use.
        return row("select state from ipos_czkzcdmx where czkdm = ?", COUPON).getInt("state");
    }

    @Test
    @Order(1)
    void singlecouponIssuesTheCouponToTheMember() throws Exception {
        // Issues the coupon with value 100 and end date 20301231, limited to item SP001 and store
        // S001.
        JSONObject answer = call("wx$singlecoupon", "KY01", "{\"couponCode\":\"" + COUPON + "\",\"memberCode\":\"KY13900000001\","
                + "\"preferentialType\":\"1\",\"couponDefinitionCode\":\"C100\",\"money\":100,\"validDateStartConvert\":\"20250101\","
                + "\"validDateEndConvert\":\"20301231\",\"commodityWhitelist\":\"SP001\",\"storeWhitelist\":\"S001\"}");
        assertEquals("0", answer.getString("code"));
        // cz_yxrq holds a Unix time, so from_unixtime formats it as yyyymmdd to compare with the
        // end date sent.
        JSONObject czk = row("select id, vip_id, dqje, from_unixtime(cz_yxrq, '%Y%m%d') as yxrq from ipos_czk where czkdm = ?", COUPON);
        // Member code KY13900000001 maps to vip_id 6 in the loaded rows.
        assertEquals(6, czk.getInt("vip_id"));
        assertEquals(100, czk.getInt("dqje"));
        assertEquals("20301231", czk.getString("yxrq"));
        assertEquals(2, state());
        // These are the first numbers in both series; the bind test expects the next one,
        // lqffd000001.
        assertEquals("czkzcd000000", row("select djbh from ipos_czkzcd").getString("djbh"));
        assertEquals("lqffd000000", row("select djbh from ipos_vipfq").getString("djbh"));
        // The whitelists become a product row under the coupon's product group and a store-scope
        // row with zd_id 1 for S001.
        assertEquals("SP001", row("select spdm from ipos_czkspmx where pid = (select id from ipos_czksp where pid = ?)", czk.getInt("id")).getString("spdm"));
        assertEquals(1, row("select zd_id from ipos_czkfw where pid = ?", czk.getInt("id")).getInt("zd_id"));
    }

    @Test
    @Order(2)
    void singlecouponbindWritesTheVoucherWithItsValidDate() throws Exception {
        JSONObject answer = call("wx$singlecouponbind", "KY01",
                "{\"couponCode\":\"" + COUPON + "\",\"erpId\":\"6\",\"offlineCardNo\":\"KY13900000001\"}");
        assertEquals("0", answer.getString("code"));
        JSONObject voucher = row("select VALID_DATE, AMT_ACOUNT, TICKNAME from c_singlevouchers where VOUCHERS_NO = ?", COUPON);
        // The voucher's valid date comes from the coupon's end date; the upper-case columns come
        // back as lowercase keys.
        assertEquals("20301231", voucher.getString("valid_date"));
        assertEquals(100, voucher.getInt("amt_acount"));
        // Binding adds a second vipfq document, numbered one past the issue's lqffd000000.
        assertEquals("lqffd000001", row("select djbh from ipos_vipfq order by id desc limit 1").getString("djbh"));
        // The only detail row with kjjf set belongs to member 6.
        assertEquals(6, row("select vp_id from ipos_vipfqmx where kjjf is not null").getInt("vp_id"));

        // a coupon without an expiry date is valid for its number of months from today
        QueryEngine.doUpdate("insert into ipos_czkzcd(id, djbh, lb_id, je, yxqx, sysp) values (100, 'czkzcd000100', 1, 50, 12, 0)");
        // State 2 with a term of 12 months, and no end date on the coupon.
        QueryEngine.doUpdate("insert into ipos_czkzcdmx(pid, czkdm, state, yxqx) values (100, 'CP0000000002', 2, 12)");
        assertEquals("0", call("wx$singlecouponbind", "KY01",
                "{\"couponCode\":\"CP0000000002\",\"erpId\":\"6\",\"offlineCardNo\":\"KY13900000001\"}").getString("code"));
        // The expected date is worked out here the same way: today plus 12 months, formatted as
        // yyyyMMdd.
        assertEquals(LocalDate.now().plusMonths(12).format(DateTimeFormatter.BASIC_ISO_DATE),
                row("select VALID_DATE from c_singlevouchers where VOUCHERS_NO = 'CP0000000002'").getString("valid_date"));
    }

    @Test
    @Order(3)
    void usecouponMarksTheCouponUsed() throws Exception {
        // Using the coupon sets state 5; a second use is refused and the state stays 5.
        assertEquals("0", call("wx$usecoupon", "KY01", "{\"couponCode\":\"" + COUPON + "\"}").getString("code"));
        assertEquals(5, state());
        assertEquals("-1", call("wx$usecoupon", "KY01", "{\"couponCode\":\"" + COUPON + "\"}").getString("code"));
        assertEquals(5, state());
    }

    @Test
    @Order(4)
    void cancelusecouponMarksTheCouponIssuedAgain() throws Exception {
        // Cancelling the use puts the state back to 2, which the give test then starts from.
        assertEquals("0", call("wx$cancelusecoupon", "KY01", "{\"couponCode\":\"" + COUPON + "\"}").getString("code"));
        assertEquals(2, state());
    }

    @Test
    @Order(5)
    void givecouponMovesTheCouponToTheOtherMember() throws Exception {
        // fromMemberCode and toMemberCode are ERP ids here, 6 and 7.
        JSONObject answer = call("wx$givecoupon", "KY01", "{\"couponCode\":\"" + COUPON + "\",\"fromMemberCode\":\"6\","
                + "\"toMemberCode\":\"7\",\"phone\":\"13900000002\"}");
        assertEquals("0", answer.getString("code"));
        // The coupon now belongs to member 7, with gk_id 3 and the phone number sent.
        JSONObject czk = row("select vip_id, gk_id, sj from ipos_czk where czkdm = ?", COUPON);
        assertEquals(7, czk.getInt("vip_id"));
        assertEquals(3, czk.getInt("gk_id"));
        assertEquals("13900000002", czk.getString("sj"));
    }

    @Test
    @Order(6)
    void couponChecksRefuseBadInput() throws Exception {
        // Every handler refuses the unknown coupon NOPE00000.
        String unknown = "{\"couponCode\":\"NOPE00000\",\"erpId\":\"6\",\"offlineCardNo\":\"KY13900000001\",\"memberCode\":\"KY13900000001\","
                + "\"preferentialType\":\"1\",\"couponDefinitionCode\":\"C999\"}";
        assertEquals("-1", call("wx$singlecoupon", "KY01", unknown).getString("code"));
        // Issuing with an empty memberCode is refused.
        assertEquals("-1", call("wx$singlecoupon", "KY01", "{\"couponCode\":\"NOPE00000\",\"memberCode\":\"\"}").getString("code"));
        assertEquals("-1", call("wx$singlecouponbind", "KY01", unknown).getString("code"));
        assertEquals("-1", call("wx$usecoupon", "KY01", unknown).getString("code"));
        assertEquals("-1", call("wx$cancelusecoupon", "KY01", unknown).getString("code"));
        assertEquals("-1", call("wx$givecoupon", "KY01", "{\"couponCode\":\"NOPE00000\",\"fromMemberCode\":\"7\",\"toMemberCode\":\"6\"}").getString("code"));
        // Giving from member 6 to member 6 is refused.
        assertEquals("-1", call("wx$givecoupon", "KY01", "{\"couponCode\":\"" + COUPON + "\",\"fromMemberCode\":\"6\","
                + "\"toMemberCode\":\"6\",\"phone\":\"13900000001\"}").getString("code"));
        // Binding with no erpId to another card is refused, and the coupon stays with member 7.
        assertEquals("-1", call("wx$singlecouponbind", "KY01", "{\"couponCode\":\"" + COUPON + "\",\"offlineCardNo\":\"KY13900000002\"}").getString("code"));
        assertEquals(7, row("select vip_id from ipos_czk where czkdm = ?", COUPON).getInt("vip_id"));
        // An unknown method gets -1 from the controller itself, before any handler runs.
        assertEquals("-1", call("wx$nothing", "KY01", "{}").getString("code"));
    }

    @Test
    @Order(7)
    void couponsIssuedAtTheSameTimeGetTheirOwnDocumentNumbers() throws Exception {
        // Four issues, CP1000000000 to CP1000000003, start together, and all must answer 0.
        List<String> codes = concurrently(4, i -> () -> call("wx$singlecoupon", "KY01", "{\"couponCode\":\"CP100000000" + i
                + "\",\"memberCode\":\"KY13900000001\",\"preferentialType\":\"1\",\"couponDefinitionCode\":\"C100\",\"money\":10,"
                + "\"validDateStartConvert\":\"20250101\",\"validDateEndConvert\":\"20301231\"}").getString("code"));
        assertEquals(List.of("0", "0", "0", "0"), codes);
        // In both document tables the count equals the distinct count, so no two concurrent issues
        // took the same document number.
        for (String table : List.of("ipos_czkzcd", "ipos_vipfq")) {
            JSONObject numbers = row("select count(djbh) as n, count(distinct djbh) as d from " + table);
            assertEquals(numbers.getInt("n"), numbers.getInt("d"), table);
        }
    }
}
