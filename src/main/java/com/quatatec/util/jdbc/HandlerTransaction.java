/*
 * Wraps every BaseInterface bean in a class-based proxy whose handle method runs inside a
 * QueryEngine transaction on the calling thread. begin runs before the handler and end always runs
 * after it, so both happen on the same thread. Only handle is intercepted.
 */
package com.quatatec.util.jdbc;

import com.quatatec.interfaces.BaseInterface;

import org.aopalliance.intercept.MethodInterceptor;
import org.json.JSONObject;
import org.springframework.aop.framework.ProxyFactory;
import org.springframework.aop.support.NameMatchMethodPointcutAdvisor;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.stereotype.Component;

/**
 * 每次调用接口（BaseInterface.handle）在一个事务中执行：返回的 code 为 0 时提交，否则或出现异常时回滚
 */
@Component
public class HandlerTransaction implements BeanPostProcessor {

    @Override
    public Object postProcessAfterInitialization(Object bean, String beanName) {
        if (!(bean instanceof BaseInterface)) {
            return bean;
        }
        NameMatchMethodPointcutAdvisor advisor = new NameMatchMethodPointcutAdvisor((MethodInterceptor) call -> {
            QueryEngine.begin();
            boolean commit = false;
            try {
                Object answer = call.proceed();
                // The transaction commits only for a code of "0". A thrown exception, a null or
                // non-JSON reply, or another code such as "-1" leaves commit false and rolls back.
                commit = "0".equals(new JSONObject(answer.toString()).optString("code"));
                return answer;
            } finally {
                QueryEngine.end(commit);
            }
        });
        advisor.setMappedName("handle");
        ProxyFactory factory = new ProxyFactory(bean);
        // The proxy subclasses the handler, so a lookup by implementation class, such as
        // getBean(AddOrderServiceImpl.class), still finds the proxy and goes through the
        // transaction.
        factory.setProxyTargetClass(true);
        factory.addAdvisor(advisor);
        return factory.getProxy();
    }
}
