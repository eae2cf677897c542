/*
 * Runs the stored-value and gift card handlers directly as beans, on rows reloaded from
 * card-test-data.sql before every test. The helpers build each handler's JSON by concatenation and
 * keep only the reply code. The assertions then read the tables to check balances and records, and
 * to check that refused calls wrote nothing. Concurrent calls on one card check that every change
 * is applied once.
 */
package com.quatatec;

import com.quatatec.serviceImpl.BatchSaveGiftCardDetailServiceImpl;
import com.quatatec.serviceImpl.BatchSaveStorageCardServiceImpl;
import com.quatatec.serviceImpl.DebitCardConsumeRecordServiceImpl;
import com.quatatec.serviceImpl.RechargeCardGiveServiceImpl;
import com.quatatec.serviceImpl.RefundRechargeRecordServiceImpl;
import com.quatatec.serviceImpl.UpdateConsumeRecordImpl;
import com.quatatec.serviceImpl.UpdateRechargeCardGiveServiceImpl;

import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

/**
 * The stored-value-card and gift-card handlers, run as beans of the application on MariaDB.
 */
class CardHandlerTest extends ApiTestBase {

    /**
     * The order and give time, in epoch milliseconds, sent as a JSON number, not a string.
     */
    private static final String TIME = "1767225600000";

    @BeforeEach
    void loadRows() throws Exception {
        // Reloaded before each test rather than once, because the tests change balances. The
        // assertions assume RC001 starts at 100.00/20.00, as its first consume shows.
        runSqlFile("/card-test-data.sql");
    }

    private static String code(Class<? extends com.quatatec.interfaces.BaseInterface> handler, String json) throws Exception {
        // Only the code is kept: "0" means success and a committed transaction, and "-1" means
        // refused and rolled back.
        return handle(handler, json).getString("code");
    }

    private static String consume(String card, String order, int type, String amount, String give, String flag) throws Exception {
        // Amounts go in unquoted, so they must be valid JSON numbers; flag is sent as
        // flagInterface.
        return code(DebitCardConsumeRecordServiceImpl.class, "{\"debitCardNo\":\"" + card + "\",\"orderNo\":\"" + order
                + "\",\"orderTime\":" + TIME + ",\"type\":" + type + ",\"changeAmount\":" + amount
                + ",\"changeGiveAmount\":" + give + ",\"flagInterface\":\"" + flag + "\"}");
    }

    private static JSONObject card(String card) {
        // Gives null for a card with no row, so balances would throw NullPointerException on it.
        return row("select amount, give_amount, card_status, valid_date from recharge_card where recharge_card_id = ?", card);
    }

    /** The card's amount and give amount, as "amount/give_amount". */
    private static String balances(String card) {
        JSONObject row = card(card);
        // DECIMAL columns come back as BigDecimal and keep their scale, e.g. "69.50/15.00", not
        // "69.5/15".
        return row.get("amount") + "/" + row.get("give_amount");
    }

    @Test
    void consumeAndTopUpChangeTheBalances() throws Exception {
        // Type 4 takes money off: 100.00 - 30.50 = 69.50 and 20.00 - 5 = 15.00.
        assertEquals("0", consume("RC001", "O100", 4, "30.50", "5", ""));
        assertEquals("69.50/15.00", balances("RC001"));
        // The consume record keeps the amount left after the change, 69.50.
        assertEquals("69.50", row("select current_amount from recharge_card_consume where order_no = 'O100'").get("current_amount").toString());
        // Type 1 adds: 69.50 + 50 = 119.50 and 15.00 + 10 = 25.00.
        assertEquals("0", consume("RC001", "O101", 1, "50", "10", ""));
        assertEquals("119.50/25.00", balances("RC001"));
        // Five type 4 calls of 10 and 1 start together on orders O110 to O114, and all must
        // succeed.
        List<String> codes = concurrently(5, i -> () -> consume("RC001", "O11" + i, 4, "10", "1", ""));
        assertEquals(List.of("0", "0", "0", "0", "0"), codes);
        // All five apply: 119.50 - 5 × 10 = 69.50 and 25.00 - 5 × 1 = 20.00, so no update is lost
        // to the race.
        assertEquals("69.50/20.00", balances("RC001"));
        // Five different current_amount values mean that each record saw a different balance, as
        // when the calls run one after another.
        assertEquals(5, row("select count(distinct current_amount) as n from recharge_card_consume where order_no like 'O11%'").getInt("n"));
    }

    @Test
    void consumeChecks() throws Exception {
        // An empty card number is refused.
        assertEquals("-1", consume("", "O200", 4, "1", "0", ""));
        // Answers 0, but the next assertion shows the amount still at 100.00. So O001, an order
        // already in the loaded rows, is not charged a second time.
        assertEquals("0", consume("RC001", "O001", 4, "1", "0", ""));
        assertEquals("100.00", card("RC001").get("amount").toString());
        // RC009 has no card row, so the call is refused.
        assertEquals("-1", consume("RC009", "O201", 4, "1", "0", ""));
        // RC002 holds 10.00, so 10.01 overdraws it by 0.01; the call is refused and the balance
        // stays the same.
        assertEquals("-1", consume("RC002", "O202", 4, "10.01", "0", ""));
        assertEquals("10.00", card("RC002").get("amount").toString());
        // With flagInterface set to adjustRechargeCard the overdraw is allowed: 10.00 - 15 =
        // -5.00.
        assertEquals("0", consume("RC002", "O203", 4, "15", "0", "adjustRechargeCard"));
        assertEquals("-5.00", card("RC002").get("amount").toString());
        // Only the allowed adjustment wrote a consume record; the refused call left none.
        assertEquals(1, row("select count(1) as n from recharge_card_consume where recharge_card_id = 'RC002'").getInt("n"));
    }

    private static String give(int type, String card, String record, String amount, String extra) throws Exception {
        // type 1 gives from the card and type 2 receives onto it. extra is spliced before the
        // closing brace, so it must start with a comma.
        return code(RechargeCardGiveServiceImpl.class, "{\"type\":" + type + ",\"rechargeCardId\":\"" + card + "\",\"amount\":" + amount
                + ",\"giveAmount\":0,\"giveDate\":" + TIME + ",\"giveOrReceiveCard\":\"RC002\",\"recordNo\":\"" + record
                + "\",\"memberCardCode\":\"KY13900000003\",\"giveStatus\":1" + extra + "}");
    }

    @Test
    void giveTakesFromTheCardAndReceiveOpensANewCard() throws Exception {
        // Giving 40 takes it off RC001: 100.00 - 40 = 60.00.
        assertEquals("0", give(1, "RC001", "R100", "40", ""));
        assertEquals("60.00", card("RC001").get("amount").toString());
        // The give record keeps the 60.00 left on the card and the giveStatus 1 that was sent.
        JSONObject record = row("select current_amount, give_status, give_date from recharge_card_give where record_no = 'R100'");
        assertEquals("60.00", record.get("current_amount").toString());
        assertEquals(1, record.getInt("give_status"));
        // Receiving on RC003 opens that card with the 40 received, card_status 1, the valid date
        // sent, and memberName as name_vip.
        assertEquals("0", give(2, "RC003", "R101", "40", ",\"validDate\":1893456000000,\"memberName\":\"C\""));
        JSONObject opened = card("RC003");
        assertEquals("40.00", opened.get("amount").toString());
        assertEquals(1, opened.getInt("card_status"));
        assertNotNull(opened.opt("valid_date"));
        assertEquals("C", row("select name_vip from recharge_card where recharge_card_id = 'RC003'").getString("name_vip"));
    }

    @Test
    void giveChecks() throws Exception {
        // Refused: an empty card, the used record number R001, 10.01 on a 10.00 card, and the
        // unknown card RC009.
        assertEquals("-1", give(1, "", "R200", "1", ""));
        assertEquals("-1", give(1, "RC001", "R001", "1", ""));
        assertEquals("-1", give(1, "RC002", "R201", "10.01", ""));
        assertEquals("10.00", card("RC002").get("amount").toString());
        assertEquals("-1", give(1, "RC009", "R202", "1", ""));
        // None of the refused calls left a give row, since a code other than "0" rolls back.
        assertNull(row("select type from recharge_card_give where record_no in ('R200', 'R201', 'R202')"));
    }

    private static String refund(String card, String status) throws Exception {
        // By default refunds 100 and 20, which is RC001's whole balance.
        return refund(card, status, "100", "20");
    }

    private static String refund(String card, String status, String amount, String giveAmount) throws Exception {
        // Every refund uses refundNo F1 and member KY13900000001; status is sent as a string.
        return code(RefundRechargeRecordServiceImpl.class, "{\"petCard\":\"" + card + "\",\"refundNo\":\"F1\",\"vipId\":\"KY13900000001\","
                + "\"amount\":" + amount + ",\"giveAmount\":" + giveAmount + ",\"applyUser\":\"admin\",\"status\":\"" + status + "\"}");
    }

    @Test
    void refundStatusesChangeTheCardOrWriteTheRefund() throws Exception {
        // Statuses 0 and 1 only set card_status to 0 and back to 1; the amount stays 100.00 and no
        // refund row is written.
        assertEquals("0", refund("RC001", "0"));
        assertEquals(0, card("RC001").getInt("card_status"));
        assertEquals("0", refund("RC001", "1"));
        assertEquals(1, card("RC001").getInt("card_status"));
        assertEquals("100.00", card("RC001").get("amount").toString());
        assertNull(row("select refund_no from recharge_card_refund"));
        // Status 2 writes the refund and empties the card: 100.00/20.00 less 100 and 20 leaves
        // 0.00/0.00.
        assertEquals("0", refund("RC001", "2"));
        assertEquals("0.00/0.00", balances("RC001"));
        assertEquals("100.00", row("select amount from recharge_card_refund where refund_no = 'F1'").get("amount").toString());
        // 10.01 against RC002's 10.00 is refused, and no refund row is written.
        assertEquals("-1", refund("RC002", "2", "10.01", "0"));
        assertNull(row("select refund_no from recharge_card_refund where recharge_card_id = 'RC002'"));
        // 4 of RC002's 10.00 is allowed, leaving 6.00 and a give amount of 0.00.
        assertEquals("0", refund("RC002", "2", "4", "0"));
        assertEquals("6.00/0.00", balances("RC002"));
        // An empty card and the unknown card RC009 are both refused.
        assertEquals("-1", refund("", "2"));
        assertEquals("-1", refund("RC009", "2"));
    }

    private static String updateConsume(String card, String midConsumeId, String newOrderNo) throws Exception {
        // Always sends changes of 7 and 1 with current amounts 93 and 19. midConsumeId picks the
        // record to rewrite, and newOrderNo is its new order number.
        return code(UpdateConsumeRecordImpl.class, "{\"debitCardNo\":\"" + card + "\",\"orderTime\":" + TIME + ",\"type\":4,"
                + "\"changeAmount\":7,\"changeGiveAmount\":1,\"currentAmount\":93,\"currnentGiveAmount\":19,"
                + "\"midConsumeId\":\"" + midConsumeId + "\",\"newOrderNo\":\"" + newOrderNo + "\"}");
    }

    @Test
    void updateConsumeRecordChangesAnOldRecordOrInsertsANewOne() throws Exception {
        // Record id 1 takes order O300 and amount 7.00, and the card goes from 100.00 to 107.00.
        assertEquals("0", updateConsume("RC001", "1", "O300"));
        JSONObject record = row("select order_no, amount, current_amount from recharge_card_consume where id = 1");
        assertEquals("O300", record.getString("order_no"));
        assertEquals("7.00", record.get("amount").toString());
        assertEquals("107.00", card("RC001").get("amount").toString());
        // midConsumeId 0 inserts a new record instead, which keeps the currentAmount sent, 93.00.
        assertEquals("0", updateConsume("RC001", "0", "O301"));
        assertEquals("93.00", row("select current_amount from recharge_card_consume where order_no = 'O301'").get("current_amount").toString());
        // Four rewrites of record 1 start together. The card ends at 107.00 + 4 × 7 = 135.00, so
        // the O301 insert left the amount alone and each rewrite added 7 once.
        assertEquals(List.of("0", "0", "0", "0"), concurrently(4, i -> () -> updateConsume("RC001", "1", "O31" + i)));
        assertEquals("135.00", card("RC001").get("amount").toString());
        // An empty card number is refused.
        assertEquals("-1", updateConsume("", "1", "O302"));
    }

    @Test
    void updateRechargeCardGiveChangesTheCardAndStatus() throws Exception {
        // %s is replaced by the record number through String.format.
        String json = "{\"rechargeCardId\":\"RC001\",\"giveOrReceiveCard\":\"RC005\",\"recordNo\":\"%s\",\"giveStatus\":2}";
        // R001 gets receiving card RC005 and give status 2.
        assertEquals("0", code(UpdateRechargeCardGiveServiceImpl.class, String.format(json, "R001")));
        JSONObject record = row("select give_or_receive_card, give_status from recharge_card_give where record_no = 'R001'");
        assertEquals("RC005", record.getString("give_or_receive_card"));
        assertEquals(2, record.getInt("give_status"));
        // An unknown record number is refused.
        assertEquals("-1", code(UpdateRechargeCardGiveServiceImpl.class, String.format(json, "R999")));
        // A call without giveStatus still answers 0 and leaves give_status at 2.
        assertEquals("0", code(UpdateRechargeCardGiveServiceImpl.class, "{\"rechargeCardId\":\"RC001\",\"giveOrReceiveCard\":\"RC006\",\"recordNo\":\"R001\"}"));
        assertEquals(2, row("select give_status from recharge_card_give where record_no = 'R001'").getInt("give_status"));
    }

    @Test
    void batchesWriteEveryRowAndRefuseAnEmptyList() throws Exception {
        // Saves two gift card rows in one call; G2 carries only a few fields.
        assertEquals("0", code(BatchSaveGiftCardDetailServiceImpl.class, "{\"list\":[{\"cardNo\":\"G1\",\"password\":\"p\","
                + "\"updateBalance\":-5,\"balance\":95,\"orderNo\":\"O1\",\"status\":\"1\",\"validityTime\":\"2030-12-31 00:00:00\","
                + "\"type\":\"2\",\"createdDate\":\"2026-01-01 10:00:00\"},{\"cardNo\":\"G2\",\"balance\":50,"
                + "\"validityTime\":\"2030-12-31 00:00:00\",\"createdDate\":\"2026-01-01 10:00:00\"}]}"));
        assertEquals("95.00", row("select balance from def_gift_card_detail where card_no = 'G1'").get("balance").toString());
        // A count of 2 means both rows were written, including the sparse G2.
        assertEquals(2, row("select count(1) as n from def_gift_card_detail").getInt("n"));
        assertEquals("0", code(BatchSaveStorageCardServiceImpl.class, "{\"list\":[{\"cardCode\":\"S1\",\"vipName\":\"A\","
                + "\"updateBalance\":10,\"balance\":110,\"documentNo\":\"D1\",\"corpCode\":\"QT\"},{\"cardCode\":\"S2\"}]}"));
        // S1 gets a created_date even though its JSON carries none, and S2, with only cardCode, is
        // also written.
        JSONObject storage = row("select balance, corp_code, created_date from def_storage_card_detail where card_no = 'S1'");
        assertEquals("110.00", storage.get("balance").toString());
        assertNotNull(storage.opt("created_date"));
        assertEquals(2, row("select count(1) as n from def_storage_card_detail").getInt("n"));
        // An empty list and a body with no list are both refused.
        assertEquals("-1", code(BatchSaveGiftCardDetailServiceImpl.class, "{\"list\":[]}"));
        assertEquals("-1", code(BatchSaveStorageCardServiceImpl.class, "{}"));
    }
}
