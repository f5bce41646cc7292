/*
 * Stand-in for the Alipay SDK (com.alipay.sdk), the client of a billing service. It takes no
 * payment: every payment answers unpaid (6001, cancelled), in Alipay's result format.
 */
package com.alipay.sdk.app;

import android.app.Activity;

import com.alipay.sdk.util.H5PayResultModel;

public class PayTask {
    static final String UNPAID = "6001";

    public PayTask(Activity activity) {
    }

    public String pay(String orderInfo, boolean showLoading) {
        return "resultStatus={" + UNPAID + "};memo={用户中途取消};result={}";
    }

    public boolean payInterceptorWithUrl(String url, boolean showLoading, final H5PayCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                callback.onPayResult(new H5PayResultModel(UNPAID, ""));
            }
        }).start();
        return true;
    }
}
