/*
 * Stand-in for the servers that can't be had here, on loopback (OkHttp's MockWebServer, which
 * sends header names as given, as the OSS SDK needs):
 * - POST /order: the app's order server; takes a JSON order and answers Alipay's order string.
 * - GET /sts: the app's STS token server; gives temporary credentials to a request whose "token"
 *   header carries the setting standin.token.
 * - /{bucket}/{key}: Aliyun OSS, path style; put, get (ranges too), head and multipart upload, only for the
 *   credentials it issued, objects kept in the folder of the setting standin.dir.
 * The port is the setting standin.port.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class StandInServer extends Dispatcher {
    /** Held here so that its level, a line a request no more, stays set. */
    private static final Logger LOG = Logger.getLogger(MockWebServer.class.getName());
    private final MockWebServer server = new MockWebServer();
    private final File root = new File(System.getProperty("standin.dir",
            new File(System.getProperty("java.io.tmpdir"), "standin-oss").getPath()));
    private final String userToken = System.getProperty("standin.token", "standin-token");
    private final Map<String, String> issued = new ConcurrentHashMap<>();
    /** The parts of each multipart upload, by its id. */
    private final Map<String, Map<Integer, byte[]>> uploads = new ConcurrentHashMap<>();

    /** Starts the servers on the port of the setting standin.port. */
    public static StandInServer start() throws IOException {
        LOG.setLevel(Level.WARNING);
        StandInServer standIn = new StandInServer();
        standIn.server.setDispatcher(standIn);
        standIn.server.start(InetAddress.getLoopbackAddress(), port());
        return standIn;
    }

    public static int port() {
        return Integer.getInteger("standin.port", 18931);
    }

    public File root() {
        return root;
    }

    public void stop() throws IOException {
        server.shutdown();
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        try {
            List<String> path = request.getRequestUrl().pathSegments();
            if (path.size() == 1 && path.get(0).equals("order")) {
                return order(request);
            } else if (path.size() == 1 && path.get(0).equals("sts")) {
                return sts(request);
            }
            return oss(request, path);
        } catch (Exception e) {
            return new MockResponse().setResponseCode(500).setBody(String.valueOf(e));
        }
    }

    private MockResponse order(RecordedRequest request) throws IOException, JSONException {
        JSONObject answer = new JSONObject();
        try {
            JSONObject order = new JSONObject(request.getBody().readUtf8());
            if (order.getDouble("total_amount") <= 0) {
                throw new JSONException("total_amount must be positive");
            }
            StringBuilder info = new StringBuilder("out_trade_no=" + random());
            for (Iterator<String> keys = order.keys(); keys.hasNext(); ) {
                String key = keys.next();
                info.append('&').append(key).append('=').append(URLEncoder.encode(order.get(key).toString(), "UTF-8"));
            }
            answer.put("errcode", "0").put("data", new JSONObject().put("order_info", info.toString()));
        } catch (JSONException e) {
            answer.put("errcode", "40004").put("errmsg", e.getMessage());
        }
        return json(200, answer);
    }

    private MockResponse sts(RecordedRequest request) throws JSONException {
        if (!userToken.equals(request.getHeader("token"))) {
            return json(403, new JSONObject().put("StatusCode", 403));
        }
        String accessKeyId = "STS." + random();
        String securityToken = random() + random();
        issued.put(accessKeyId, securityToken);
        return json(200, new JSONObject().put("StatusCode", 200).put("AccessKeyId", accessKeyId)
                .put("AccessKeySecret", random()).put("SecurityToken", securityToken)
                .put("Expiration", Instant.now().plusSeconds(3600).truncatedTo(ChronoUnit.SECONDS)));
    }

    private MockResponse oss(RecordedRequest request, List<String> path) throws IOException {
        String auth = request.getHeader("Authorization");
        String accessKeyId = auth != null && auth.startsWith("OSS ") && auth.contains(":")
                ? auth.substring(4, auth.lastIndexOf(':')) : "";
        String token = issued.get(accessKeyId);
        // Only the AccessKeyId before the last colon and the x-oss-security-token are checked. The
        // signature is never verified, whereas OSS rejects a request whose signature does not
        // match the key secret.
        if (token == null || !token.equals(request.getHeader("x-oss-security-token"))) {
            return error(403, "InvalidAccessKeyId", "The credentials were not issued here.");
        }
        String bucket = path.get(0);
        String key = String.join("/", path.subList(1, path.size()));
        // Any bucket is accepted and its folder is made when an object is written, whereas OSS
        // answers NoSuchBucket for a bucket that does not exist.
        File file = new File(new File(root, bucket), key);
        HttpUrl url = request.getRequestUrl();
        String uploadId = url.queryParameter("uploadId");
        Map<Integer, byte[]> upload = uploadId == null ? null : uploads.get(uploadId);
        String method = request.getMethod();
        if (uploadId != null && upload == null) {
            return error(404, "NoSuchUpload", "The upload does not exist.");
        } else if ("POST".equals(method) && url.queryParameterNames().contains("uploads")) {
            uploadId = random();
            uploads.put(uploadId, new ConcurrentSkipListMap<>());
            return xml("<InitiateMultipartUploadResult><Bucket>" + bucket + "</Bucket><Key>" + key
                    + "</Key><UploadId>" + uploadId + "</UploadId></InitiateMultipartUploadResult>");
        } else if ("PUT".equals(method) && upload != null) {
            byte[] part = request.getBody().readByteArray();
            upload.put(Integer.valueOf(url.queryParameter("partNumber")), part);
            return new MockResponse().setHeader("ETag", etag(part));
        } else if ("POST".equals(method) && upload != null) {
            return complete(request, upload, uploadId, file, bucket, key);
        } else if ("PUT".equals(method)) {
            byte[] content = request.getBody().readByteArray();
            store(file, content);
            return new MockResponse().setHeader("ETag", etag(content));
        } else if (!file.isFile()) {
            return error(404, "NoSuchKey", "The specified key does not exist.");
        } else if ("HEAD".equals(method) || "GET".equals(method)) {
            return get(request, file);
        }
        // DELETE ends here with 405, or with 404 for an absent key, whereas OSS deletes the
        // object.
        return error(405, "MethodNotAllowed", method);
    }

    /** Joins the parts that the request lists, in its order, into the object. */
    private MockResponse complete(RecordedRequest request, Map<Integer, byte[]> upload, String uploadId, File file,
                                  String bucket, String key) throws IOException {
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        // Only PartNumber is read, and the ETag listed with each part is not compared, whereas OSS
        // answers InvalidPart when it does not match.
        Matcher partNumbers = Pattern.compile("<PartNumber>(\\d+)</PartNumber>").matcher(request.getBody().readUtf8());
        while (partNumbers.find()) {
            byte[] part = upload.get(Integer.valueOf(partNumbers.group(1)));
            if (part == null) {
                return error(400, "InvalidPart", "Part " + partNumbers.group(1) + " was not uploaded.");
            }
            content.write(part);
        }
        byte[] bytes = content.toByteArray();
        store(file, bytes);
        uploads.remove(uploadId);
        // The ETag here is the MD5 of the whole object, whereas OSS gives an object from a
        // multipart upload an ETag that is not its MD5.
        return xml("<CompleteMultipartUploadResult><Location>/" + bucket + "/" + key + "</Location><Bucket>"
                + bucket + "</Bucket><Key>" + key + "</Key><ETag>" + etag(bytes) + "</ETag></CompleteMultipartUploadResult>");
    }

    private MockResponse get(RecordedRequest request, File file) throws IOException {
        byte[] content = Files.readAllBytes(file.toPath());
        MockResponse response = new MockResponse().setHeader("ETag", etag(content));
        String range = request.getHeader("Range");
        Matcher matcher = Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(range == null ? "" : range);
        if ("HEAD".equals(request.getMethod())) {
            return response.setHeader("Content-Length", content.length);
        } else if (matcher.matches()) {
            int start = Integer.parseInt(matcher.group(1));
            int end = matcher.group(2).isEmpty() ? content.length - 1
                    : Math.min(Integer.parseInt(matcher.group(2)), content.length - 1);
            return body(response.setResponseCode(206)
                    .setHeader("Content-Range", "bytes " + start + "-" + end + "/" + content.length),
                    Arrays.copyOfRange(content, start, end + 1));
        }
        return body(response, content);
    }

    private static void store(File file, byte[] content) throws IOException {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content);
    }

    private static String etag(byte[] content) throws IOException {
        try {
            return '"' + String.format("%032X", new BigInteger(1, MessageDigest.getInstance("MD5").digest(content))) + '"';
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    private static String random() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    private static MockResponse body(MockResponse response, byte[] content) {
        return response.setBody(new okio.Buffer().write(content));
    }

    private static MockResponse json(int status, JSONObject json) {
        return new MockResponse().setResponseCode(status).setHeader("Content-Type", "application/json")
                .setBody(json.toString());
    }

    private static MockResponse xml(String xml) {
        return new MockResponse().setHeader("Content-Type", "application/xml")
                .setBody("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + xml);
    }

    private static MockResponse error(int status, String code, String message) {
        String requestId = random();
        return xml("<Error><Code>" + code + "</Code><Message>" + message + "</Message><RequestId>" + requestId
                + "</RequestId><HostId>standin</HostId></Error>").setResponseCode(status)
                .setHeader("x-oss-request-id", requestId);
    }
}
