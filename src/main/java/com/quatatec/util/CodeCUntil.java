/*
 * Encrypts and decrypts text for the order service with AES and carries the ciphertext as Base64.
 * Each call passes a setting name, REQUEST_KEY or RESPONSE_KEY, not key bytes. The key is read
 * from the Spring Environment on every call.
 */
package com.quatatec.util;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.springframework.core.env.Environment;

/**
 * 与订单服务通信的加解密：AES，密文为 Base64 文本。密钥不在代码中，取自配置（如环境变量 ORDER_REQUEST_KEY）
 */
public class CodeCUntil {

    /** 请求加密密钥的配置名 */
    public static final String REQUEST_KEY = "order.request-key";

    /** 响应解密密钥的配置名 */
    public static final String RESPONSE_KEY = "order.response-key";

    public static String encodevalue(String key, String text) throws Exception {
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.ENCRYPT_MODE, secretKey(key));
        return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
    }

    public static String decodeValue(String key, String text) throws Exception {
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.DECRYPT_MODE, secretKey(key));
        // Trims first, because the Base64 decoder rejects surrounding whitespace such as a
        // trailing newline in a response.
        return new String(cipher.doFinal(Base64.getDecoder().decode(text.trim())), StandardCharsets.UTF_8);
    }

    private static SecretKeySpec secretKey(String setting) {
        String key = SpringUtil.getBean(Environment.class).getRequiredProperty(setting);
        // The UTF-8 bytes of the setting are the raw AES key, so they must be 16, 24 or 32 bytes
        // long or init throws.
        return new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES");
    }
}
