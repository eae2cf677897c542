/*
 * Integration-test base that boots the whole application with MockMvc. It keeps one instance per
 * class, so @BeforeAll methods can be non-static, and it runs test methods in @Order order.
 * Helpers call the API over HTTP or call a handler bean directly, run several calls at once, load
 * SQL scripts, and read single rows through QueryEngine.
 */
package com.quatatec;

import com.quatatec.interfaces.BaseInterface;
import com.quatatec.util.SpringUtil;
import com.quatatec.util.jdbc.QueryEngine;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.IntFunction;

import org.json.JSONObject;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.TestMethodOrder;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.web.servlet.MockMvc;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

/**
 * Calls POST /api as the platform does, or a handler as a bean of the application, on rows loaded
 * from a test SQL file.
 */
@SpringBootTest
@AutoConfigureMockMvc
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public abstract class ApiTestBase {

    @Autowired
    private MockMvc mockMvc;

    protected JSONObject call(String method, String brand, String data) throws Exception {
        // Posts all four parameters as form fields with a fixed token, and reads the body as UTF-8
        // so that non-ASCII messages survive.
        String body = mockMvc.perform(post("/api").param("method", method).param("token", "token")
                .param("brand", brand).param("data", data)).andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8);
        return new JSONObject(body);
    }

    protected static JSONObject handle(Class<? extends BaseInterface> handler, String json) throws Exception {
        // Going through the bean, not through new, keeps the transaction proxy, so the call
        // commits or rolls back as a real request does.
        return new JSONObject(SpringUtil.getBean(handler).handle("token", "KY01", json));
    }

    /** Starts the n calls at the same moment, each on its own thread, and answers their results in order. */
    protected static <T> List<T> concurrently(int n, IntFunction<Callable<T>> call) throws Exception {
        // n threads for n calls, so every task can be waiting at the latch at once.
        ExecutorService pool = Executors.newFixedThreadPool(n);
        try {
            // Each task waits on this latch, so none starts work until all n are submitted and
            // countDown releases them together.
            CountDownLatch start = new CountDownLatch(1);
            List<Future<T>> futures = new ArrayList<>();
            for (int i = 0; i < n; i++) {
                // The callables are built on this thread in order, with i running from 0 to n - 1.
                Callable<T> each = call.apply(i);
                futures.add(pool.submit(() -> {
                    start.await();
                    return each.call();
                }));
            }
            start.countDown();
            List<T> results = new ArrayList<>();
            for (Future<T> future : futures) {
                // get is called in submission order, so the results line up with i. A failing call
                // rethrows as ExecutionException and fails the test.
                results.add(future.get());
            }
            return results;
        } finally {
            pool.shutdown();
        }
    }

    protected static void runSqlFile(String resource) throws Exception {
        try (InputStream in = ApiTestBase.class.getResourceAsStream(resource)) {
            // Drops whole-line "--" comments, then splits on a semicolon followed by a line break.
            // Each statement must therefore end its line with ";". The resource must exist, or in
            // is null and reading throws.
            String script = new String(in.readAllBytes(), StandardCharsets.UTF_8).replaceAll("(?m)^--.*$", "");
            for (String statement : script.split(";\\s*\\n")) {
                if (!statement.isBlank()) {
                    // Runs outside any begin, so each statement autocommits on its own connection.
                    QueryEngine.doUpdate(statement);
                }
            }
        }
    }

    protected static JSONObject row(String sql, Object... params) {
        // Reads through a new connection, so it sees only committed data; it gives null when no
        // row matches.
        return QueryEngine.queryJSONObject(sql, params);
    }
}
