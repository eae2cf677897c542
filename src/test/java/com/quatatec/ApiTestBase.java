package com.quatatec;

import com.quatatec.interfaces.BaseInterface;
import com.quatatec.util.SpringUtil;
import com.quatatec.util.jdbc.QueryEngine;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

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
        String body = mockMvc.perform(post("/api").param("method", method).param("token", "token")
                .param("brand", brand).param("data", data)).andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8);
        return new JSONObject(body);
    }

    protected static JSONObject handle(Class<? extends BaseInterface> handler, String json) throws Exception {
        return new JSONObject(SpringUtil.getBean(handler).handle("token", "KY01", json));
    }

    protected static void runSqlFile(String resource) throws Exception {
        try (InputStream in = ApiTestBase.class.getResourceAsStream(resource)) {
            String script = new String(in.readAllBytes(), StandardCharsets.UTF_8).replaceAll("(?m)^--.*$", "");
            for (String statement : script.split(";\\s*\\n")) {
                if (!statement.isBlank()) {
                    QueryEngine.doUpdate(statement);
                }
            }
        }
    }

    protected static JSONObject row(String sql, Object... params) {
        return QueryEngine.queryJSONObject(sql, params);
    }
}
