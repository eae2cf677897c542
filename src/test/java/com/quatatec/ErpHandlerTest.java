/*
 * Sends JSON requests to four ERP handler classes through the handle helper and checks the
 * returned code, where "0" means accepted and "-1" refused. It then reads back with row the rows
 * each handler left. The jdbc.url property points at a named in-memory H2 database in SQL Server
 * mode for the whole class and is cleared afterwards. The test rows are reloaded before each test,
 * so every test starts from the same tables and can prove a refusal by finding no rows.
 */
package com.quatatec;

import com.quatatec.serviceImpl.AddCouponDefToErpServiceImpl;
import com.quatatec.serviceImpl.GuideInvalidServiceImpl;
import com.quatatec.serviceImpl.GuideUpdateStoreServiceImpl;
import com.quatatec.serviceImpl.RechargeRecordServiceImpl;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

/**
 * The SQL Server ERP handlers, run as beans with jdbc.url on the H2 stand-in in MSSQLServer mode.
 */
class ErpHandlerTest extends ApiTestBase {

    /**
     * DB_CLOSE_DELAY=-1 keeps the named in-memory database alive after its last connection closes,
     * so rows a handler writes are still there when row reads them; INIT makes H2 run the
     * classpath script whenever a connection opens.
     */
    private static final String H2_URL = "jdbc:h2:mem:erp;MODE=MSSQLServer;DB_CLOSE_DELAY=-1;"
            + "INIT=RUNSCRIPT FROM 'classpath:db/erp-mssql.sql'";

    @BeforeAll
    void pointAtTheStandIn() {
        System.setProperty("jdbc.url", H2_URL);
    }

    @AfterAll
    void pointBack() {
        // Cleared so that test classes run later in the same JVM do not inherit the H2 URL.
        System.clearProperty("jdbc.url");
    }

    @BeforeEach
    void loadRows() throws Exception {
        // Runs before every test, not once: couponTypeChecks expects no LQLB row and
        // rechargeChecks no V_HYCZD row, so rows an earlier test wrote must not carry over.
        runSqlFile("/erp-test-data.sql");
    }

    private static String couponType(String code, int preferentialType, int validType) throws Exception {
        return handle(AddCouponDefToErpServiceImpl.class, "{\"erpCouponDefinitionCode\":\"" + code + "\",\"couponName\":\"Cash\","
                + "\"preferentialType\":" + preferentialType + ",\"money\":100,\"validDateStart\":1767225600000,"
                + "\"validDateEnd\":1798761600000,\"validType\":" + validType + "}").getString("code");
    }

    @Test
    void newCouponTypesWriteTheirDocumentsWithTheNextNumbers() throws Exception {
        // The first type gets 000001 in LQZCD and the second gets 000002 in LQZCD, LQTFD and
        // LQXSD, so each accepted type takes the next number in each document table.
        assertEquals("0", couponType("Q100", 1, 1));
        assertEquals("100.00", row("select XFJE from LQLB where LBDM = 'Q100'").get("xfje").toString());
        assertEquals("0", couponType("Q200", 1, 1));
        assertEquals("CZKZCD000002", row("select DJBH from LQZCD where LBDM = 'Q200'").getString("djbh"));
        assertEquals("CZKTFD000002", row("select DJBH from LQTFD where LBDM = 'Q200'").getString("djbh"));
        assertEquals("CZKXSD000002", row("select DJBH from LQXSD where LBDM = 'Q200'").getString("djbh"));
        assertEquals("CZKZCD000001", row("select DJBH from LQZCD where LBDM = 'Q100'").getString("djbh"));
    }

    @Test
    void couponTypeChecks() throws Exception {
        // Requests with preferentialType 2 or validType 2 are refused; only 1 with 1 is accepted
        // here.
        assertEquals("-1", couponType("Q300", 2, 1));
        assertEquals("-1", couponType("Q300", 1, 2));
        assertNull(row("select LBDM from LQLB"));
        assertEquals("0", couponType("Q300", 1, 1));
        // Sending code Q300 a second time is refused, and the count below shows it wrote no second
        // LQZCD document.
        assertEquals("-1", couponType("Q300", 1, 1));
        assertEquals(1, row("select count(0) as n from LQZCD").getInt("n"));
    }

    /**
     * money is placed in the JSON unquoted, so it must be the text of a valid JSON number, such as
     * "50.5".
     */
    private static JSONObject recharge(String serial, String vipNo, String money, String store, String guide) throws Exception {
        return handle(RechargeRecordServiceImpl.class, "{\"serialNumber\":\"" + serial + "\",\"vipNo\":\"" + vipNo
                + "\",\"rechargeMoney\":" + money + ",\"serviceStoreCode\":\"" + store + "\",\"serviceGuideCode\":\"" + guide + "\"}");
    }

    @Test
    void rechargesWriteTheDocumentsAndAddUpTheBalance() throws Exception {
        JSONObject first = recharge("SN1", "V001", "100", "K001", "D001");
        assertEquals("0", first.getString("code"));
        assertEquals("Q01", row("select QDDM from V_HYCZD where DJBH = 'SN1'").getString("qddm"));
        // FSDM is 000, ZFJE is the 100 paid and NEWJE is the balance after it; both read 100.00
        // because the card starts at 0.
        JSONObject detail = row("select FSDM, ZFJE, NEWJE from V_HYCZDMX where DJBH = 'SN1'");
        assertEquals("000", detail.getString("fsdm"));
        assertEquals("100.00", detail.get("zfje").toString());
        assertEquals("100.00", detail.get("newje").toString());
        assertEquals("SN1", row("select HYCZDH from V_CZK_LSZ where LQKBH = 'V001'").getString("hyczdh"));
        assertEquals("100.00", row("select DQJE_1 from V_VIP_ACCOUNT where DM = 'V001'").get("dqje_1").toString());
        JSONObject second = recharge("SN2", "V001", "50.5", "K001", "D001");
        assertEquals(150.5, second.getJSONObject("data").getDouble("balance"));
        // count(0) over () counts every row for V001, so n = 1 shows that the second recharge
        // updated the one account row instead of adding another.
        JSONObject account = row("select DQJE_1, CZJE_1, count(0) over () as n from V_VIP_ACCOUNT where DM = 'V001'");
        assertEquals("150.50", account.get("dqje_1").toString());
        assertEquals("150.50", account.get("czje_1").toString());
        assertEquals(1, account.getInt("n"));
        // OLDJE on the SN2 detail is the balance before that recharge, the 100.00 left by SN1.
        assertEquals("100.00", row("select OLDJE from V_HYCZDMX where DJBH = 'SN2'").get("oldje").toString());
    }

    @Test
    void rechargeChecks() throws Exception {
        // Each of these calls lacks one field or names an unknown record, in this order: empty
        // member, zero money, empty serial, empty store, then V999, K999 and D999.
        assertEquals("-1", recharge("SN3", "", "1", "K001", "D001").getString("code"));
        assertEquals("-1", recharge("SN3", "V001", "0", "K001", "D001").getString("code"));
        assertEquals("-1", recharge("", "V001", "1", "K001", "D001").getString("code"));
        assertEquals("-1", recharge("SN3", "V001", "1", "", "D001").getString("code"));
        assertEquals("-1", recharge("SN3", "V999", "1", "K001", "D001").getString("code"));
        assertEquals("-1", recharge("SN3", "V001", "1", "K999", "D001").getString("code"));
        assertEquals("-1", recharge("SN3", "V001", "1", "K001", "D999").getString("code"));
        assertNull(row("select DJBH from V_HYCZD"));
        assertEquals("0", recharge("SN3", "V001", "1", "K001", "D001").getString("code"));
        // A serial number that was already used is refused, and the balance below stays 1.00, so
        // the repeat added nothing.
        assertEquals("-1", recharge("SN3", "V001", "1", "K001", "D001").getString("code"));
        assertEquals("1.00", row("select DQJE_1 from V_VIP_ACCOUNT where DM = 'V001'").get("dqje_1").toString());
        // the new balance no longer fits the detail's NEWJE: nothing of the recharge stays, and it can be sent again
        assertEquals("-1", recharge("SN4", "V001", "9999999999.99", "K001", "D001").getString("code"));
        // The header for SN4 is gone as well as the detail, which is why the same serial SN4 is
        // accepted below.
        assertNull(row("select DJBH from V_HYCZD where DJBH = 'SN4'"));
        assertEquals("0", recharge("SN4", "V001", "5", "K001", "D001").getString("code"));
        // The 1.00 from SN3 plus 5 from SN4 gives 6.00, so the oversized amount added nothing.
        assertEquals("6.00", row("select DQJE_1 from V_VIP_ACCOUNT where DM = 'V001'").get("dqje_1").toString());
    }

    @Test
    void guideIsMarkedAsGone() throws Exception {
        assertEquals("0", handle(GuideInvalidServiceImpl.class, "{\"offlineGuideCode\":\"D001\"}").getString("code"));
        assertEquals(1, row("select BYZD4 from dianyuan where DYDM = 'D001'").getInt("byzd4"));
        assertEquals("-1", handle(GuideInvalidServiceImpl.class, "{\"offlineGuideCode\":\"D999\"}").getString("code"));
    }

    @Test
    void guideMovesToAnotherStore() throws Exception {
        String json = "{\"offlineGuideCode\":\"%s\",\"offlineStoreCode\":\"%s\"}";
        assertEquals("0", handle(GuideUpdateStoreServiceImpl.class, String.format(json, "D001", "K002")).getString("code"));
        assertEquals("K002", row("select KHDM from dianyuan where DYDM = 'D001'").getString("khdm"));
        assertEquals("-1", handle(GuideUpdateStoreServiceImpl.class, String.format(json, "D999", "K001")).getString("code"));
        // An unknown store is refused, and the next check shows that KHDM still holds K002 from
        // the accepted move.
        assertEquals("-1", handle(GuideUpdateStoreServiceImpl.class, String.format(json, "D001", "K999")).getString("code"));
        assertEquals("K002", row("select KHDM from dianyuan where DYDM = 'D001'").getString("khdm"));
    }
}
