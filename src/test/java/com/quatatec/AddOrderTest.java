/*
 * Sends one order twice to the AddOrder handler, fetched as a bean so that it runs through
 * HandlerTransaction's proxy. The first call must answer 0 and log the converted items. The second
 * must answer -1, and the orders file must hold the order number exactly once.
 */
package com.quatatec;

import com.quatatec.serviceImpl.AddOrderServiceImpl;

import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * AddOrder as a bean against the order service stand-in (stubs/ShwsServlet.java), which test.sh
 * starts with its orders file target/shws-orders.txt.
 */
class AddOrderTest extends ApiTestBase {

    @Test
    @ExtendWith(OutputCaptureExtension.class)
    void anOrderIsTakenOnceAndRefusedWhenSentAgain(CapturedOutput output) throws Exception {
        // A time-based order number keeps each run's order distinct from orders sent in earlier
        // runs.
        String orderNo = "T" + System.currentTimeMillis();
        String order = "{\"orderNo\":\"" + orderNo + "\",\"orderTime\":\"2026-12-01 10:00:00\",\"consigneeName\":\"Zhang San\","
                + "\"payMoney\":\"99\",\"wx_order_item\":[{\"code\":\"SP001\",\"count\":\"1\",\"price\":\"99\",\"standardPrice\":\"120\"}]}";
        assertEquals("0", handle(AddOrderServiceImpl.class, order).getString("code"));
        // the converted order that it logs carries each item's fields
        assertTrue(output.getAll().contains("\"standard_price\":\"120\""));
        assertEquals("-1", handle(AddOrderServiceImpl.class, order).getString("code"));
        // Each line of the orders file is one JSON order, and this counts the lines whose orderNo
        // matches.
        long kept = Files.readAllLines(Path.of("target/shws-orders.txt")).stream()
                .filter(line -> new JSONObject(line).optString("orderNo").equals(orderNo)).count();
        assertEquals(1, kept);
    }
}
