package servers;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;

/**
 * Stand-in servers, one small program on 127.0.0.1:PORT (JDK HttpServer), started by the tests
 * and by the start command. Each outside server the app talks to is one context here.
 */
public class StubServers {
    public static final int PORT = 18089;
    private static HttpServer sServer;

    public static synchronized void start() throws IOException {
        if (sServer != null) {
            return;
        }
        sServer = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        sServer.createContext("/wechat", new WechatServer());
        sServer.createContext("/sts", new StsHandler());
        sServer.createContext("/", new OssHandler());
        sServer.start();
    }
}
