/*
 * Takes one member through a chain of member methods, each made with call(method, "KY01", JSON),
 * and checks the answer code and the rows in ipos_vip, ipos_customer and ipos_vplsz. The test rows
 * are loaded once for the class, and the tests depend on running in their @Order numbers. Opencard
 * creates the member, and login moves it to store S002, which the points ledger later records. The
 * last test checks the 100 points and level 2 left by the tests before it.
 */
package com.quatatec;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

/**
 * Member chain on one new member: opencard, login, updateuserinfo, adjustintegral, modifymembergrade.
 */
class MemberApiTest extends ApiTestBase {

    /**
     * The card number the member gets is KY followed by the phone number sent to opencard.
     */
    private static final String CARD = "KY13800000001";

    @BeforeAll
    void loadRows() throws Exception {
        // Loaded once, not before each test, because every test works on the member and the values
        // that earlier tests left.
        runSqlFile("/ipos-test-data.sql");
    }

    @Test
    @Order(1)
    void opencardWritesCustomerVipAndLedger() throws Exception {
        JSONObject answer = call("wx$opencard", "KY01", "{\"phone\":\"13800000001\",\"name\":\"Zhang San\",\"levelCode\":\"L1\","
                + "\"gender\":\"1\",\"birthday\":\"19900101\",\"openStoreCode\":\"S001\",\"openGuideCode\":\"G001\"}");
        assertEquals("0", answer.getString("code"));
        assertEquals(CARD, answer.getJSONObject("data").getString("offlineCardNo"));
        // lb_id, sszd_id, jddy_id and qy_id are row ids, not the codes that were sent, so the
        // expected 1s depend on the ids in ipos-test-data.sql.
        JSONObject vip = row("select v.id, v.lb_id, v.sszd_id, v.jsdy, v.zk, c.gkmc, c.qy_id, c.jddy_id from ipos_vip v "
                + "join ipos_customer c on v.gk_id = c.id where v.vpdm = ?", CARD);
        assertEquals(1, vip.getInt("lb_id"));
        assertEquals("0.95", vip.get("zk").toString());
        assertEquals(1, vip.getInt("sszd_id"));
        assertEquals(1, vip.getInt("jddy_id"));
        assertEquals(1, vip.getInt("qy_id"));
        // erpId in the answer is the new vip row's id, compared as text.
        assertEquals(answer.getJSONObject("data").getString("erpId"), vip.optString("id"));
        // Opening the card also writes the member's first ledger row under the vip id.
        assertEquals("开卡", row("select czmc from ipos_vplsz where vp_id = ?", vip.getInt("id")).getString("czmc"));
    }

    @Test
    @Order(2)
    void loginMovesTheServiceStoreAndGuide() throws Exception {
        // Logging in with a new store and guide moves the vip's sszd_id and jsdy and the
        // customer's zd_id and dy_id from 1 to 2; the birthday comes back as opencard stored it.
        JSONObject answer = call("wx$login", "KY01", "{\"phone\":\"13800000001\",\"openStoreCode\":\"S002\",\"openGuideCode\":\"G002\"}");
        assertEquals("0", answer.getString("code"));
        assertEquals("19900101", answer.getJSONObject("data").getString("birthday"));
        JSONObject vip = row("select sszd_id, jsdy from ipos_vip where vpdm = ?", CARD);
        assertEquals(2, vip.getInt("sszd_id"));
        assertEquals(2, vip.getInt("jsdy"));
        JSONObject customer = row("select zd_id, dy_id from ipos_customer where gkdm = ?", CARD);
        assertEquals(2, customer.getInt("zd_id"));
        assertEquals(2, customer.getInt("dy_id"));
    }

    @Test
    @Order(3)
    void updateuserinfoWritesCustomerAndGuide() throws Exception {
        // Besides the customer fields, guide code G001 also sets jsdy on the vip back to 1. The
        // birthday 19900202 is kept in birth as month and day, 02-02.
        JSONObject answer = call("wx$updateuserinfo", "KY01", "{\"offlineCardNo\":\"" + CARD + "\",\"name\":\"Zhang Si\","
                + "\"serviceGuideCode\":\"G001\",\"email\":\"z@example.com\",\"birthday\":\"19900202\",\"idCard\":\"110101199001010011\"}");
        assertEquals("0", answer.getString("code"));
        JSONObject customer = row("select gkmc, email, dy_id, birth from ipos_customer where gkdm = ?", CARD);
        assertEquals("Zhang Si", customer.getString("gkmc"));
        assertEquals("z@example.com", customer.getString("email"));
        assertEquals(1, customer.getInt("dy_id"));
        assertEquals("02-02", customer.getString("birth"));
        assertEquals(1, row("select jsdy from ipos_vip where vpdm = ?", CARD).getInt("jsdy"));
        // fields left out keep their values
        assertEquals("0", call("wx$updateuserinfo", "KY01", "{\"offlineCardNo\":\"" + CARD + "\",\"remark\":\"r\"}").getString("code"));
        customer = row("select dz, xb, zjh, bz from ipos_customer where gkdm = ?", CARD);
        assertEquals("", customer.getString("dz"));
        assertEquals(0, customer.getInt("xb"));
        assertEquals("110101199001010011", customer.getString("zjh"));
        assertEquals("r", customer.getString("bz"));
    }

    @Test
    @Order(4)
    void adjustintegralAddsPointsAndLedger() throws Exception {
        JSONObject answer = call("wx$adjustintegral", "KY01",
                "{\"offlineCardNo\":\"" + CARD + "\",\"changeIntegral\":100,\"orderBillNo\":\"B001\",\"detail\":\"gift\"}");
        assertEquals("0", answer.getString("code"));
        assertEquals(100, row("select dqjf from ipos_vip where vpdm = ?", CARD).getInt("dqjf"));
        // The ledger row is found by the order bill number in lxdj. qmjf is the balance after the
        // change, 0 + 100 = 100. zddm is S002 because login moved the member there, so this check
        // depends on test 2.
        JSONObject ledger = row("select id, jf, qmjf, zddm from ipos_vplsz where lxdj = 'B001'");
        assertEquals(100, ledger.getInt("qmjf"));
        assertEquals("S002", ledger.getString("zddm"));
        // integralAdjustId in the answer is that ledger row's id.
        assertEquals(ledger.getLong("id"), answer.getJSONObject("data").getLong("integralAdjustId"));
    }

    @Test
    @Order(5)
    void modifymembergradeChangesTheLevel() throws Exception {
        JSONObject answer = call("wx$modifymembergrade", "KY01", "{\"offlineCardNo\":\"" + CARD + "\",\"newLevelCode\":\"L2\"}");
        assertEquals("0", answer.getString("code"));
        JSONObject vip = row("select lb_id, xl_id from ipos_vip where vpdm = ?", CARD);
        // Level L2 sets both lb_id and xl_id to 2.
        assertEquals(2, vip.getInt("lb_id"));
        assertEquals(2, vip.getInt("xl_id"));
    }

    @Test
    @Order(6)
    void memberChecksRefuseBadInput() throws Exception {
        assertEquals("-1", call("wx$login", "KY01", "{\"phone\":\"\"}").getString("code"));
        // The same phone gives -1 with ZZ01 as the second argument and 8888 with XA01, although
        // with KY01 the phone is found.
        assertEquals("-1", call("wx$login", "ZZ01", "{\"phone\":\"13800000001\"}").getString("code"));
        assertEquals("8888", call("wx$login", "XA01", "{\"phone\":\"13800000001\"}").getString("code"));
        assertEquals("-1", call("wx$login", "KY01", "{\"phone\":\"13800000001\",\"openStoreCode\":\"S999\"}").getString("code"));
        assertEquals("-1", call("wx$opencard", "KY01", "{\"phone\":\"13800000002\",\"levelCode\":\"L9\"}").getString("code"));
        assertEquals("-1", call("wx$opencard", "KY01", "{\"phone\":\"13800000002\",\"levelCode\":\"L1\",\"openGuideCode\":\"G999\"}").getString("code"));
        assertEquals("-1", call("wx$updateuserinfo", "KY01", "{\"offlineCardNo\":\"KY999\"}").getString("code"));
        assertEquals("-1", call("wx$updateuserinfo", "KY01", "{\"offlineCardNo\":\"" + CARD + "\",\"serviceStoreCode\":\"S999\"}").getString("code"));
        // Neither refused opencard call created the member for 13800000002.
        assertNull(row("select id from ipos_vip where vpdm = 'KY13800000002'"));

        assertEquals("-1", call("wx$adjustintegral", "KY01", "{\"offlineCardNo\":\"" + CARD + "\",\"changeIntegral\":0}").getString("code"));
        // Taking 101 points from a balance of 100 would leave -1; the call gets the code -3101
        // rather than -1, and the balance below stays 100.
        assertEquals("-3101", call("wx$adjustintegral", "KY01", "{\"offlineCardNo\":\"" + CARD + "\",\"changeIntegral\":-101}").getString("code"));
        assertEquals("-1", call("wx$adjustintegral", "KY01", "{\"offlineCardNo\":\"KY999\",\"changeIntegral\":5}").getString("code"));
        assertEquals(100, row("select dqjf from ipos_vip where vpdm = ?", CARD).getInt("dqjf"));

        assertEquals("-1", call("wx$modifymembergrade", "KY01", "{\"offlineCardNo\":\"\",\"newLevelCode\":\"L1\"}").getString("code"));
        assertEquals("-1", call("wx$modifymembergrade", "KY01", "{\"offlineCardNo\":\"" + CARD + "\",\"newLevelCode\":\"L9\"}").getString("code"));
        assertEquals("-1", call("wx$modifymembergrade", "KY01", "{\"offlineCardNo\":\"KY999\",\"newLevelCode\":\"L1\"}").getString("code"));
        // The refused grade changes leave the level at 2, as set by test 5.
        assertEquals(2, row("select lb_id from ipos_vip where vpdm = ?", CARD).getInt("lb_id"));
    }
}
