/*
 * Returns the logger with the given name; the class argument plays no part in the lookup.
 */
package com.quatatec.util.tools;

import org.slf4j.Logger;

/**
 * 按名称取日志（如发券日志 "ToSendTicket"）
 */
public class LoggerFactory {

    public static Logger getLogger(Class<?> clazz, String name) {
        return org.slf4j.LoggerFactory.getLogger(name);
    }
}
