/*
 * Drives the MZhifubao plugin's Alipay payments through Host.exec against StandInServer's /order
 * on loopback. Without a shadow, PayTask answers status 6001 to every payment. Tests that need
 * another status install ShadowPayTask and set its static status first. The checks pin how each
 * status, and each server or network failure, maps to an answer code.
 */
package com.zalrevio.plugin.zhifubao;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.alipay.sdk.app.PayTask;
import com.zalrevio.app.Host;

import java.net.InetAddress;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class MZhifubaoTest {
    /**
     * Built once from StandInServer.port(), so it matches the server only while the setting
     * standin.port stays the same.
     */
    private static final String ORDER_URL = "http://" + InetAddress.getLoopbackAddress().getHostAddress()
            + ":" + StandInServer.port() + "/order";
    private StandInServer server;
    private Host host;

    /** Test code alone makes Alipay answer with another status than the stand-in's unpaid one. */
    @Implements(PayTask.class)
    public static class ShadowPayTask {
        /**
         * Static, so it is shared by every test run with the shadow; each such test sets it before
         * calling.
         */
        static String status = "9000";

        @Implementation
        protected String pay(String orderInfo, boolean showLoading) {
            return "resultStatus={" + status + "};memo={};result={" + orderInfo + "}";
        }
    }

    @Before
    public void setUp() throws Exception {
        server = StandInServer.start();
        host = Host.start();
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
    }

    @Test
    public void payOrdersAtTheServerAndMapsTheUnpaidAnswer() throws Exception {
        host.exec("MZhifubao", "pay", "[\"" + ORDER_URL + "\",\"{\\\"subject\\\":\\\"tea\\\",\\\"total_amount\\\":1.5}\"]");
        assertEquals("ERROR {\"code\":999,\"msg\":\"用户取消\"}", host.next(5000));
    }

    @Test
    public void payReportsTheServersErrmsg() throws Exception {
        host.exec("MZhifubao", "pay", "[\"" + ORDER_URL + "\",\"{\\\"subject\\\":\\\"tea\\\"}\"]");
        // The order has no total_amount, so the server's getDouble throws, and its message follows
        // the comma in the answer.
        assertEquals("ERROR {\"code\":-1,\"msg\":\"下单失败,No value for total_amount\"}", host.next(5000));
    }

    /**
     * instrumentedPackages makes Robolectric load com.alipay.sdk through its instrumenting class
     * loader, without which the shadow would not apply.
     */
    @Test
    @Config(shadows = ShadowPayTask.class, instrumentedPackages = "com.alipay.sdk")
    public void payWithOrderStringAnswersThePaidResult() throws Exception {
        ShadowPayTask.status = "9000";
        host.exec("MZhifubao", "payWithOrderString", "[\"order-1\"]");
        assertEquals("OK \"resultStatus={9000};memo={};result={order-1}\"", host.next(5000));
    }

    @Test
    @Config(shadows = ShadowPayTask.class, instrumentedPackages = "com.alipay.sdk")
    public void mapsEachOtherStatusToItsCode() throws Exception {
        // Each pair is a status and the code and message it must map to. For example, 6002 must
        // give ERROR {"code":2102,"msg":"网络错误"}.
        String[][] cases = {{"8000", "8000,\"msg\":\"订单正在处理中"}, {"5000", "5000,\"msg\":\"重复请求"},
                {"6001", "999,\"msg\":\"用户取消"}, {"6002", "2102,\"msg\":\"网络错误"}, {"4000", "-1,\"msg\":\"订单支付失败"}};
        for (String[] c : cases) {
            ShadowPayTask.status = c[0];
            host.exec("MZhifubao", "payWithOrderString", "[\"order-1\"]");
            assertEquals("ERROR {\"code\":" + c[1] + "\"}", host.next(5000));
        }
    }

    @Test
    public void payWithUrlMapsAlipaysAnswer() throws Exception {
        host.exec("MZhifubao", "payWithUrl", "[\"https://example.com/pay?id=1\"]");
        // PayTask.payInterceptorWithUrl calls back with 6001 on its own thread, which maps to code
        // 999 just as pay's 6001 does.
        assertEquals("ERROR {\"code\":999,\"msg\":\"用户取消\"}", host.next(5000));
    }

    @Test
    public void noNetworkAnswers2102AtOnce() throws Exception {
        ConnectivityManager manager = (ConnectivityManager) host.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the answer 2102 is expected with no wait.
        shadowOf(manager).setActiveNetworkInfo(null);
        host.exec("MZhifubao", "payWithOrderString", "[\"order-1\"]");
        assertEquals("ERROR {\"code\":2102,\"msg\":\"网络错误\"}", host.next(0));
    }
}
