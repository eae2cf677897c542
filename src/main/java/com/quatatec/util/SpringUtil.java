/*
 * Keeps the application context that Spring hands to this component, so static code such as
 * QueryEngine and CodeCUntil can fetch beans. getBean throws NullPointerException if it is called
 * before Spring has created the component.
 */
package com.quatatec.util;

import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

/**
 * 保存 ApplicationContext，供静态代码取 Bean
 */
@Component
public class SpringUtil implements ApplicationContextAware {

    private static ApplicationContext applicationContext;

    @Override
    public void setApplicationContext(ApplicationContext context) {
        applicationContext = context;
    }

    public static <T> T getBean(Class<T> clazz) {
        return applicationContext.getBean(clazz);
    }
}
