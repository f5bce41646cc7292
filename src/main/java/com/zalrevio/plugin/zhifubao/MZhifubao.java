/*
 * Starts Alipay payments for three Cordova actions and refuses any call made while the device is
 * offline. pay posts an order request to a caller-given server and pays with the order_info it
 * returns. payWithOrderString pays with an order string passed in directly, and payWithUrl has the
 * Alipay SDK intercept an H5 payment URL. Every path ends in handleALiPayResult, which maps the
 * Alipay status string to a success carrying the result, or to an error code from Code.
 */
package com.zalrevio.plugin.zhifubao;

import com.alipay.sdk.app.H5PayCallback;
import com.alipay.sdk.app.PayTask;
import com.alipay.sdk.util.H5PayResultModel;
import com.zalrevio.core.L;
import com.zalrevio.core.MCordovaPlugin;
import com.zalrevio.core.exception.MArgumentException;
import com.zalrevio.core.http.OkHttpUtil;
import com.zalrevio.core.util.NetWorkUtils;

import java.io.IOException;

import okhttp3.Response;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MZhifubao extends MCordovaPlugin {
    static private final String TAG = "MZhifubao";

    enum Action {
        pay,
        payWithUrl,
        payWithOrderString
    }

    @Override
    public boolean onExecute(String actionAsString, final JSONArray args, final CallbackContext callbackContext) throws JSONException, MArgumentException {
        boolean handle = true;
        /*
        网络状态检查
         */
        if (NetWorkUtils.noNetwork(cordova.getActivity())) {
            // The offline check runs before the action name is parsed, so any action, known or
            // not, gets the NET_ERR error and a true return while offline.
            error(callbackContext, Code.NET_ERR.code, Code.NET_ERR.msg);
            return handle;
        }

        // valueOf throws IllegalArgumentException for a name not declared in Action, so such a
        // name leaves by exception rather than through the default branch.
        Action action = Action.valueOf(actionAsString);
        switch (action) {
            case pay:
//           请求服务器下单
                cordova.getThreadPool().submit(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Both the HTTP request and the blocking pay call run here. Any
                            // exception, including IOException and JSONException, becomes an error
                            // prefixed 下单失败.
                            pay(args, callbackContext);
                        } catch (Exception e) {
                            L.d(TAG, "下单失败" + e.getMessage());
                            error(callbackContext, "下单失败," + e.getMessage());
                        }
                    }
                });
                break;
            case payWithUrl:
                new PayTask(cordova.getActivity()).payInterceptorWithUrl(args.getString(0), true, new H5PayCallback() {
                    @Override
                    public void onPayResult(H5PayResultModel result) {
                        // The H5 result's return URL is passed as the result string, so on status
                        // 9000 JavaScript receives that URL.
                        handleALiPayResult(result.getResultCode(), result.getReturnUrl(), callbackContext);
                    }
                });
                break;

            case payWithOrderString:
//          拿到由服务器返回的支付宝下单指令 并且开始支付
                cordova.getThreadPool().submit(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            aliPay(args.getString(0), callbackContext);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            L.d(TAG, "下单失败" + e.getMessage());
                            error(callbackContext, "下单失败," + e.getMessage());
                        }
                    }
                });
                break;

            default:
                handle = false;
                break;

        }

        return handle;
    }

    /**
     * 调用服务器进行下单
     *
     * @param args            下单地址和请求参数
     * @param callbackContext 回调
     */
    private void pay(JSONArray args, CallbackContext callbackContext) throws IOException, JSONException {
        // args[0] is the order URL and args[1] is the JSON request body, posted as-is.
        Response response = OkHttpUtil.postString(args.getString(0), "application/json", args.getString(1));
        if (response.isSuccessful()) {
            JSONObject resultJson = new JSONObject(response.body().string());
            // optString yields an empty string for a missing errcode, so only an errcode of 0, as
            // a string or a number, reaches aliPay.
            if (resultJson.optString("errcode").equals("0")) {
                JSONObject data = resultJson.optJSONObject("data");
                L.d(TAG, data.toString());
                aliPay(data.optString("order_info"), callbackContext);
            } else {
                error(callbackContext, "下单失败," + resultJson.optString("errmsg"));
            }
        } else {
            // On a non-successful response the body is closed unread and a generic error is sent.
            response.close();
            error(callbackContext, "下单失败");
        }
    }

    /**
     * 拿到由服务器返回的支付宝下单指令 并且开始支付
     *
     * @param orderInfo        支付宝下单指令
     * @param callbackContext 回调
     */
    private void aliPay(String orderInfo, CallbackContext callbackContext) {
        //调用支付宝进行支付
        String result = new PayTask(cordova.getActivity()).pay(orderInfo, true);
        // pay returns the whole result string synchronously. The status is parsed out of it, and
        // on 9000 the raw string is what success sends back.
        handleALiPayResult(PayResult.handle(result).getResultStatus(), result, callbackContext);
    }


    /**
     * 通用处理支付结果, 9000代表支付成功
     * 支付宝9000支付成功
     * 支付宝8000支付中
     * 支付宝6002网络连接出错
     *
     * @param resultStatus    支付宝返回的状态码
     * @param result          支付结果，h5支付时为返回的URL
     * @param callbackContext 回调
     */
    private void handleALiPayResult(String resultStatus, String result, CallbackContext callbackContext) {
        // 判断resultStatus 为9000则代表支付成功
        switch (resultStatus) {
            // Example: status 6001 gives error code 999 with 用户取消, 5000 and 8000 keep their
            // numbers as error codes, and an unlisted status such as 4000 becomes -1. A null
            // status makes the String switch throw NullPointerException.
            case "9000":
                //该笔订单已经支付成功
                success(callbackContext, result);
                break;
            case "8000":
                //该笔订单正在处理
                error(callbackContext, Code.IN_HAND.code, Code.IN_HAND.msg);
                break;
            case "5000":
                //请求重复
                error(callbackContext, Code.REPEAT.code, Code.REPEAT.msg);
                break;
            case "6001":
                //用户取消
                error(callbackContext, Code.CANCEL.code, Code.CANCEL.msg);
                break;
            case "6002":
                //网络连接错误
                error(callbackContext, Code.NET_ERR.code, Code.NET_ERR.msg);
                break;
            default:
                //其余均视为支付失败
                error(callbackContext, Code.PAY_FAIL.code, Code.PAY_FAIL.msg);
                break;
        }
    }

    /**
     * Numeric codes and messages sent to JavaScript on failure. NET_ERR serves both the offline
     * pre-check and Alipay status 6002.
     */
    enum Code {
        PAY_FAIL(-1, "订单支付失败"),    //支付失败
        CANCEL(999, "用户取消"),//用户中途取消
        NET_ERR(2102, "网络错误"), //网络错误
        REPEAT(5000, "重复请求"),//支付宝判断订单是否重复提交
        IN_HAND(8000, "订单正在处理中");//订单正在处理中 支付中

        int code;
        String msg;


        Code(int code, String msg) {
            this.code = code;
            this.msg = msg;
        }
    }

}
