/*
 * Drives the MLLing plugin through Host.exec and checks the text answers of Host.next. setUp puts
 * two doors into the system property lling.doors, and tearDown clears it. LLingOpenDoorHandler
 * reads that property as the doors in range, keeping those whose secretKey a request lists.
 */
package com.zalrevio.plugin.lling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;

import com.zalrevio.app.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MLLingTest {
    private static final String DOOR_1 = "{\"secretKey\":\"k1\",\"snCode\":\"SN1\",\"rssi\":-50}";
    private static final String DOOR_2 = "{\"secretKey\":\"k2\",\"snCode\":\"SN2\",\"rssi\":-70}";
    private Host host;

    @Before
    public void setUp() {
        System.setProperty("lling.doors", "[" + DOOR_1 + "," + DOOR_2 + "]");
        host = Host.start();
    }

    @After
    public void tearDown() {
        System.clearProperty("lling.doors");
    }

    @Test
    public void opensADoorInRangeAndNotOneOutOfRange() throws Exception {
        host.exec("MLLing", "openDoorByBlueTooth", "[\"k1\"]");
        assertEquals("OK \"OK\"", host.next(5000));
        // k9 matches no door, so the handler fails with code 5. The answer carries code -1 and its
        // own message, not the handler's code or reason.
        host.exec("MLLing", "openDoorByBlueTooth", "[\"k9\"]");
        assertEquals("ERROR {\"code\":-1,\"msg\":\"设备未找到\"}", host.next(5000));
    }

    @Test
    public void createsAQRCodeOnlyWithKeys() throws Exception {
        host.exec("MLLing", "createQRCode", "[\"lling-7\",[\"k1\",\"k2\"]]");
        assertTrue(host.next(5000).matches("OK \"LY.+\""));
        // With an empty key list QRUtils.createDoorControlQR gives null, which is answered as this
        // error.
        host.exec("MLLing", "createQRCode", "[\"lling-7\",[]]");
        assertEquals("ERROR {\"code\":-1,\"msg\":\"生成二维码失败,请检查传入的llingId,key\"}", host.next(5000));
    }

    @Test
    public void scanAnswersEachListedDoorOnce() throws Exception {
        // k3 is in no door. The handler reports the other two twice each, SN1, SN2, SN1, SN2, and
        // the answer lists each door once, in that order.
        host.exec("MLLing", "getBleScanResult", "[[\"k1\",\"k2\",\"k3\"]]");
        assertEquals("OK [" + DOOR_1 + "," + DOOR_2 + "]", host.next(5000));
    }

    @Test
    public void stopBleScanAnswersOk() throws Exception {
        host.exec("MLLing", "getBleScanResult", "[[\"k1\"]]");
        // The first answer within a second must be "OK".
        host.exec("MLLing", "stopBleScan", "[]");
        assertEquals("OK \"OK\"", host.next(1000));
    }

    @Test
    public void scanFailureAnswersItsDescription() throws Exception {
        BluetoothAdapter.getDefaultAdapter().disable();
        host.exec("MLLing", "getBleScanResult", "[[\"k1\"]]");
        // With Bluetooth off the handler's scan fails with the description "bluetooth is off",
        // which becomes the message under code -1.
        assertEquals("ERROR {\"code\":-1,\"msg\":\"bluetooth is off\"}", host.next(5000));
    }

    @Test
    public void deniedPermissionAnswersAnError() throws Exception {
        shadowOf(host.getApplication()).denyPermissions(Host.PERMISSIONS);
        host.exec("MLLing", "openDoorByBlueTooth", "[\"k1\"]");
        host.answerPermissions(false);
        assertEquals("ERROR {\"code\":-1,\"msg\":\"权限被拒\"}", host.next(1000));
    }
}
