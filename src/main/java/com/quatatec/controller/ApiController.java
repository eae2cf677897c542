/*
 * A single HTTP entry point for the member platform. A POST to /api names its handler in the
 * method parameter, and ConnectFactory resolves that name. The handler's returned string goes back
 * unchanged as the JSON body.
 */
package com.quatatec.controller;

import com.quatatec.interfaces.BaseInterface;
import com.quatatec.util.ConnectFactory;
import com.quatatec.util.tools.ResultUtil;

import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 微信会员平台调用入口：按 method 分发给 ConnectFactory 中的接口
 */
@RestController
public class ApiController {

    @PostMapping(value = "/api", produces = "application/json;charset=UTF-8")
    public String api(@RequestParam(required = false) String method, @RequestParam(required = false) String token,
                      @RequestParam(required = false) String brand, @RequestParam(required = false) String data) throws Exception {
        BaseInterface service = ConnectFactory.getServiceByMethodName(method);
        if (service == null) {
            // An unsupported method name is answered with code -1 and the name itself, not with an
            // HTTP error status.
            return ResultUtil.disposeResult("-1", "不支持的接口:" + method).toString();
        }
        return service.handle(token, brand, data);
    }
}
