package servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for Alibaba Cloud OSS, reached by the OSS SDK through the HTTP proxy settings (so each
 * request names its bucket in the Host header, BUCKET.ENDPOINT, and its key in the path). PUT
 * stores the object per bucket and key, GET returns it; a missing key gets OSS's NoSuchKey error
 * XML, an access key id that the STS stand-in did not issue gets InvalidAccessKeyId.
 */
public class OssHandler implements HttpHandler {
    static final Map<String, byte[]> OBJECTS = new ConcurrentHashMap<>();

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String host = exchange.getRequestHeaders().getFirst("Host");
        String bucket = host == null ? "" : host.split("\\.")[0];
        String key = exchange.getRequestURI().getPath().substring(1);
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        // Only the key id is checked. The signature after the colon and any security token go
        // unread, where OSS answers SignatureDoesNotMatch for a wrong signature.
        String keyId = auth == null ? "" : auth.replaceFirst("^OSS ", "").split(":")[0];
        byte[] body = exchange.getRequestBody().readAllBytes();
        exchange.getResponseHeaders().set("x-oss-request-id", UUID.randomUUID().toString().replace("-", "").toUpperCase());
        if (!StsHandler.ISSUED.containsKey(keyId)) {
            error(exchange, 403, "InvalidAccessKeyId", "The OSS Access Key Id you provided does not exist in our records.");
        } else if ("PUT".equals(exchange.getRequestMethod())) {
            OBJECTS.put(bucket + "/" + key, body);
            exchange.getResponseHeaders().set("ETag", etag(body));
            send(exchange, 200, new byte[0]);
        } else if ("GET".equals(exchange.getRequestMethod())) {
            byte[] object = OBJECTS.get(bucket + "/" + key);
            if (object == null) {
                error(exchange, 404, "NoSuchKey", "The specified key does not exist.");
            } else {
                exchange.getResponseHeaders().set("ETag", etag(object));
                // Always octet-stream, whatever Content-Type the PUT carried, where OSS returns
                // the type stored with the object.
                exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
                send(exchange, 200, object);
            }
        } else {
            // HEAD and DELETE also get 405 here, though OSS supports both.
            error(exchange, 405, "MethodNotAllowed", "The specified method is not allowed against this resource.");
        }
    }

    private static String etag(byte[] data) {
        try {
            return "\"" + String.format("%032X", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data))) + "\"";
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static void error(HttpExchange exchange, int status, String code, String message) throws IOException {
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Error>\n  <Code>" + code + "</Code>\n  <Message>"
                + message + "</Message>\n  <RequestId>" + exchange.getResponseHeaders().getFirst("x-oss-request-id")
                + "</RequestId>\n  <HostId>" + exchange.getRequestHeaders().getFirst("Host") + "</HostId>\n</Error>\n";
        exchange.getResponseHeaders().set("Content-Type", "application/xml");
        send(exchange, status, xml.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(body);
        }
    }
}
