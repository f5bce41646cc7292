/*
 * Drives MAliyunOSS end to end under Robolectric. Each test starts StandInServer and the app
 * through Host, sends an upload or download call as the page would, and checks both the
 * PluginResult texts and the bytes on disk. Files live in a temporary folder on the app side and
 * under the server's root as bkt/t/NAME, so a transfer is verified by comparing those two files.
 * The tests cover progress, completion, multi-file transfers, the mode rule for failures and a
 * refused token.
 */
package com.zalrevio.plugin.aliyunoss;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zalrevio.app.Host;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class MAliyunOSSTest {
    /**
     * The OSS endpoint and the token URL both point at the loopback server, and /sts is the token
     * path.
     */
    private static final String BASE = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":"
            + StandInServer.port();
    /**
     * The last result of a finished call: status OK, callback released, message "OK".
     */
    private static final String DONE = "OK \"OK\"";
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private StandInServer server;
    private Host host;

    @Before
    public void setUp() throws Exception {
        server = StandInServer.start();
        host = Host.start();
    }

    @After
    public void tearDown() throws Exception {
        // Stops the server each test started, so the next setUp can start it again on the port
        // BASE was built with.
        server.stop();
    }

    /** Sends the transfer of the files (keys t/NAME in bucket bkt) and returns its results. */
    private List<String> transfer(String action, String token, boolean multi, int mode, String... names) throws Exception {
        JSONArray files = new JSONArray();
        for (String name : names) {
            files.put(new JSONObject().put("bucketName", "bkt").put("objectKey", "t/" + name)
                    .put("filePath", new File(folder.getRoot(), name).getPath()));
        }
        // The token header is named "token"; a value other than "standin-token" is expected to be
        // refused, as aRefusedTokenAnswersAnError checks.
        host.exec("MAliyunOSS", action, new JSONArray().put(new JSONObject().put("endPoint", BASE)
                .put("federationAuthUrl", BASE + "/sts").put("head", "token").put("token", token)
                .put("multi", multi).put("mode", mode).put("files", files)).toString());
        // Collects results until one comes without keepCallback, or until 20 s pass.
        return host.results(20000);
    }

    private byte[] write(File file, int size) throws Exception {
        byte[] content = new byte[size];
        // Seeding Random with the size makes the content repeatable, e.g. every 5000-byte file
        // gets the same bytes.
        new Random(size).nextBytes(content);
        // mkdirs lets the same helper place server-side objects under bkt/t.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content);
        return content;
    }

    private File local(String name) {
        return new File(folder.getRoot(), name);
    }

    private File stored(String name) {
        return new File(server.root(), "bkt/t/" + name);
    }

    @Test
    public void singleUploadReportsProgressAndStoresTheObject() throws Exception {
        // The first result must already be progress for this key, and the last result the plain
        // OK.
        byte[] content = write(local("single.bin"), 300 * 1024);
        List<String> results = transfer("upload", "standin-token", false, 0, "single.bin");
        assertTrue(results.toString(), results.get(0).startsWith("OK+ {\"objectKey\":\"t\\/single.bin\""));
        assertEquals(DONE, results.get(results.size() - 1));
        assertArrayEquals(content, Files.readAllBytes(stored("single.bin").toPath()));
    }

    @Test
    public void singleDownloadWritesTheObject() throws Exception {
        // The object is placed directly in the server's root and then downloaded to the same name
        // in the temp folder.
        byte[] content = write(stored("down.bin"), 5000);
        List<String> results = transfer("download", "standin-token", false, 0, "down.bin");
        assertEquals(DONE, results.get(results.size() - 1));
        assertArrayEquals(content, Files.readAllBytes(local("down.bin").toPath()));
    }

    @Test
    public void multiUploadAndDownloadReportEachFile() throws Exception {
        for (int i = 1; i <= 3; i++) {
            write(local("m" + i), 100 * i);
        }
        // With multi and mode 1 the test expects five results: the start, one progress per file
        // and the final OK; progress counts finished files, not bytes, so the fourth result ends
        // at 3 of 3.
        List<String> results = transfer("upload", "standin-token", true, 1, "m1", "m2", "m3");
        assertEquals(results.toString(), 5, results.size());
        assertEquals("OK+ \"OK\"", results.get(0));
        assertTrue(results.get(3).endsWith("\"current\":3,\"total\":3}"));
        assertEquals(DONE, results.get(4));
        byte[] m2 = Files.readAllBytes(stored("m2").toPath());
        assertArrayEquals(Files.readAllBytes(local("m2").toPath()), m2);
        // Deleting the local m2 shows that the download recreates it rather than leaving the
        // uploaded copy in place.
        local("m2").delete();
        assertEquals(5, transfer("download", "standin-token", true, 1, "m1", "m2", "m3").size());
        assertArrayEquals(m2, Files.readAllBytes(local("m2").toPath()));
    }

    @Test
    public void modeZeroStopsAtAFailureOtherModesGoOn() throws Exception {
        write(local("present"), 10);
        // The upload's own error for the missing file, with slashes escaped as JSONObject writes
        // them; {0} is filled with "" or "+" for keepCallback.
        String missing = "ERROR{0} {\"code\":-1,\"msg\":\"file not exists, filePath="
                + local("missing").getPath().replace("/", "\\/") + "\"}";
        List<String> results = transfer("upload", "standin-token", true, 0, "missing", "present");
        // With mode 0, the failure of the first file ends the call, so it is the last result.
        assertEquals(missing.replace("{0}", ""), results.get(results.size() - 1));
        results = transfer("upload", "standin-token", true, 1, "missing", "present");
        // With mode 1, the same failure keeps the callback and present still uploads, so the call
        // ends with the plain OK.
        assertTrue(results.toString(), results.contains(missing.replace("{0}", "+")));
        assertEquals(DONE, results.get(results.size() - 1));
    }

    @Test
    public void aRefusedTokenAnswersAnError() throws Exception {
        write(local("refused"), 10);
        List<String> results = transfer("upload", "wrong", false, 0, "refused");
        // The token is refused, so no object reaches the server, and the error still has code -1.
        assertTrue(results.toString(), results.get(results.size() - 1).startsWith("ERROR {\"code\":-1,\"msg\":"));
        assertFalse(stored("refused").exists());
    }
}
