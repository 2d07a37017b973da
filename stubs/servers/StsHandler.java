package servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the app's STS server (res string aliyun_sts_url): a POST whose JSON body has a
 * "sessionname" gets fresh temporary credentials (Credentials.AccessKeyId, AccessKeySecret,
 * SecurityToken, Expiration one hour on). The OSS stand-in accepts only key ids issued here.
 */
public class StsHandler implements HttpHandler {
    static final Map<String, String> ISSUED = new ConcurrentHashMap<>();

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        JSONObject answer = new JSONObject();
        int status = 200;
        try {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if (!"POST".equals(exchange.getRequestMethod()) || new JSONObject(body).optString("sessionname").isEmpty()) {
                status = 400;
                answer.put("Code", "MissingRoleSessionName");
            } else {
                String keyId = "STS." + UUID.randomUUID().toString().replace("-", "");
                String secret = UUID.randomUUID().toString().replace("-", "");
                ISSUED.put(keyId, secret);
                answer.put("Credentials", new JSONObject()
                        .put("AccessKeyId", keyId)
                        .put("AccessKeySecret", secret)
                        .put("SecurityToken", UUID.randomUUID().toString())
                        .put("Expiration", Instant.now().plusSeconds(3600).toString()));
            }
        } catch (Exception e) {
            status = 400;
        }
        byte[] out = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }
}
