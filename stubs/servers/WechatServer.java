package servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for WeChat's API and for the game's token server, under /wechat:
 * - /wechat/sns/oauth2/access_token?code=...: trades an auth code (single use) for a new access
 *   token and the user's openid, or answers errcode 40029;
 * - /wechat/sns/userinfo?access_token=...&openid=...: the user's openid, nickname, sex and
 *   headimgurl, or errcode 40001 for a token that is not that user's;
 * - /wechat/token (POST {"access", "openid"}; wechat_server_url): a Firebase custom token for
 *   that user ("firebase_token": an unsigned JWT with uid "wechat:" + openid and the claims name
 *   and picture), or {"error"} for a token that is not that user's.
 * The WeChat app, where a user approves the sign-in, is absent: addUser enters a user together
 * with the auth code that app would hand over.
 */
public class WechatServer implements HttpHandler {
    private static final Map<String, String> sCodes = new HashMap<>();          // code -> openid
    private static final Map<String, String> sTokens = new HashMap<>();         // token -> openid
    private static final Map<String, JSONObject> sUsers = new HashMap<>();      // openid -> profile

    public static synchronized void addUser(String code, String openid, String nickname, int sex, String headimgurl) {
        try {
            sUsers.put(openid, new JSONObject().put("openid", openid).put("nickname", nickname)
                    .put("sex", sex).put("headimgurl", headimgurl));
        } catch (org.json.JSONException e) {
            throw new IllegalArgumentException(e);
        }
        sCodes.put(code, openid);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
            }
        }
        String body;
        try (InputStream in = exchange.getRequestBody()) {
            body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        String answer;
        try {
            answer = answer(exchange.getRequestURI().getPath(), query, body).toString();
        } catch (Exception e) {
            answer = "{\"errcode\":-1,\"errmsg\":\"" + e.getClass().getSimpleName() + "\"}";
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static synchronized JSONObject answer(String path, Map<String, String> query, String body) throws Exception {
        if (path.endsWith("/sns/oauth2/access_token")) {
            // Only the code is read: appid, secret and grant_type go unchecked, though WeChat
            // requires them, and no refresh_token is returned.
            String openid = sCodes.remove(query.get("code"));
            if (openid == null) {
                return new JSONObject().put("errcode", 40029).put("errmsg", "invalid code");
            }
            String token = UUID.randomUUID().toString();
            // Tokens here never expire or get removed despite expires_in 7200, where WeChat
            // rejects them once expired.
            sTokens.put(token, openid);
            return new JSONObject().put("access_token", token).put("expires_in", 7200)
                    .put("openid", openid).put("scope", "snsapi_userinfo");
        }
        if (path.endsWith("/sns/userinfo")) {
            String openid = query.get("openid");
            if (openid == null || !openid.equals(sTokens.get(query.get("access_token")))) {
                return new JSONObject().put("errcode", 40001).put("errmsg", "invalid credential");
            }
            // Only these four fields, where WeChat's userinfo also carries province, city, country
            // and privilege.
            return sUsers.get(openid);
        }
        if (path.endsWith("/token")) {
            JSONObject request = new JSONObject(body);
            String openid = request.optString("openid");
            if (!openid.equals(sTokens.get(request.optString("access")))) {
                return new JSONObject().put("error", "invalid access token");
            }
            JSONObject user = sUsers.get(openid);
            JSONObject payload = new JSONObject().put("uid", "wechat:" + openid).put("claims",
                    new JSONObject().put("name", user.get("nickname")).put("picture", user.get("headimgurl")));
            Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
            // An unsigned "alg none" token with only uid and claims. A real Firebase custom token
            // is RS256-signed and carries iss, sub, aud, iat and exp, and Firebase Auth rejects
            // anything else.
            String token = b64.encodeToString("{\"alg\":\"none\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8))
                    + "." + b64.encodeToString(payload.toString().getBytes(StandardCharsets.UTF_8)) + ".";
            return new JSONObject().put("firebase_token", token);
        }
        return new JSONObject().put("errcode", 404).put("errmsg", "unknown path " + path);
    }
}
