/*
 * Drives the MLeelen plugin through Host.exec and checks each answer Host.next returns, "OK " or
 * "ERROR " followed by JSON. setUp puts two gates into the system property leelen.gates, which
 * LeelenBluetoothOperation reads on every scan and opening as the gates in range, and tearDown
 * clears it again.
 */
package com.zalrevio.plugin.leelen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;

import com.zalrevio.app.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MLeelenTest {
    private static final String CODE = "{\"userCode\":\"u1\"}";
    private static final String GATE_1 = "{\"gid\":\"1\",\"name\":\"North\",\"identifier\":\"AA:01\"}";
    private static final String GATE_2 = "{\"gid\":\"2\",\"name\":\"South\",\"identifier\":\"AA:02\"}";
    private Host host;

    @Before
    public void setUp() {
        System.setProperty("leelen.gates", "[" + GATE_1 + "," + GATE_2 + "]");
        host = Host.start();
    }

    @After
    public void tearDown() {
        System.clearProperty("leelen.gates");
    }

    @Test
    public void scanAnswersTheGatesInRange() throws Exception {
        host.exec("MLeelen", "getBleScanResult", "[" + CODE + "]");
        // Both gates come back in the property's order, each with gid, name and identifier in that
        // order.
        assertEquals("OK [" + GATE_1 + "," + GATE_2 + "]", host.next(5000));
    }

    @Test
    public void opensAGateInRangeAndNotOneOutOfRange() throws Exception {
        host.exec("MLeelen", "openDoorByBlueTooth", "[" + CODE + "," + GATE_2 + "]");
        assertEquals("OK \"OK\"", host.next(5000));
        // No gate in leelen.gates has identifier AA:09, so LeelenBluetoothOperation fails with its
        // not-found code "2", which the answer carries as code 2.
        host.exec("MLeelen", "openDoorByBlueTooth", "[" + CODE + ",{\"gid\":\"9\",\"name\":\"Far\",\"identifier\":\"AA:09\"}]");
        assertEquals("ERROR {\"code\":2,\"msg\":\"开门失败\"}", host.next(5000));
    }

    @Test
    public void createsAQRCodeFromAJsonObjectOnly() throws Exception {
        host.exec("MLeelen", "createQRCode", "[\"{\\\"card\\\":\\\"42\\\"}\"]");
        assertTrue(host.next(5000).matches("OK \"LL.+\""));
        host.exec("MLeelen", "createQRCode", "[\"not json\"]");
        // LeelenQRCodeOperation gives "" for text that is no JSON object, and that empty code is
        // answered as -1.
        assertEquals("ERROR {\"code\":-1,\"msg\":\"请检查传入的串的格式\"}", host.next(5000));
    }

    @Test
    public void asksForLocationFirst() throws Exception {
        shadowOf(host.getApplication()).denyPermissions(Host.PERMISSIONS);
        host.exec("MLeelen", "getBleScanResult", "[" + CODE + "]");
        host.answerPermissions(false);
        assertEquals("ERROR {\"code\":-1,\"msg\":\"权限被拒\"}", host.next(1000));
        host.exec("MLeelen", "getBleScanResult", "[" + CODE + "]");
        // The grant comes before the answer, so this second scan can go ahead.
        shadowOf(host.getApplication()).grantPermissions(Host.PERMISSIONS);
        host.answerPermissions(true);
        assertTrue(host.next(5000).startsWith("OK [{"));
    }

    @Test
    public void switchesBluetoothOnAndResumesOnceOnStateOn() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        adapter.disable();
        host.exec("MLeelen", "openDoorByBlueTooth", "[" + CODE + "," + GATE_1 + "]");
        assertTrue(adapter.isEnabled());
        // Nothing may be answered within 300 ms while Bluetooth has not yet reported STATE_ON.
        assertEquals(null, host.next(300));
        Intent on = new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON);
        host.sendBroadcast(on);
        assertEquals("OK \"OK\"", host.next(5000));
        // A repeated STATE_ON must not open the gate again: exactly one log line under the MLeelen
        // tag stands for the one opening.
        host.sendBroadcast(on);
        host.next(300);
        assertEquals("one door opened", 1, ShadowLog.getLogsForTag("MLeelen").size());
    }
}
