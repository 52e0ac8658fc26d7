/*
 * Stand-in for the SDK's servers: ONE HTTP server on 127.0.0.1 at a free port (the JDK's
 * com.sun.net.httpserver). The SDK finds it only through its settings: DataCache/lds points at it and
 * its address service (addr/1.0/query) hands out its own URL for every service id. Each area of the
 * SDK adds its own routes (see start()).
 */
package stub.server;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Executors;

public class LoopbackServer {
    public interface Route {
        void handle(Exchange exchange) throws IOException;
    }

    private final HttpServer server;
    /** Path prefix (no leading slash) to route; the longest prefix that matches wins. */
    private final TreeMap<String, Route> routes = new TreeMap<>();

    private LoopbackServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", http -> {
            Exchange exchange = new Exchange(http);
            try {
                Route route = find(exchange.path());
                if (route == null) {
                    exchange.reply(404, "no route for " + exchange.path());
                } else {
                    route.handle(exchange);
                }
            } catch (RuntimeException e) {
                e.printStackTrace();
                exchange.reply(500, String.valueOf(e));
            }
        });
    }

    /** Starts a server with every area's routes. */
    public static LoopbackServer start() throws IOException {
        LoopbackServer s = new LoopbackServer();
        s.route("addr/1.0/query", ex -> ex.reply(200,
                "<Addresses><Address>" + s.url() + "</Address><TTL>86400</TTL></Addresses>"));
        SignInServer.register(s);
        PushAndLicenseServer.register(s);
        CloudFileServer.register(s);
        BookmarkServer.register(s);
        AppServer.register(s);
        SmsMmsServer.register(s);
        CalllogServer.register(s);
        CalendarServer.register(s);
        ContactServer.register(s);
        ContactSyncServer.register(s);
        s.server.start();
        return s;
    }

    /** The base URL, ending in '/'. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public synchronized void route(String pathPrefix, Route route) {
        routes.put(pathPrefix, route);
    }

    private synchronized Route find(String path) {
        String best = null;
        for (Map.Entry<String, Route> e : routes.entrySet()) {
            if (path.startsWith(e.getKey()) && (best == null || e.getKey().length() > best.length())) {
                best = e.getKey();
            }
        }
        return best == null ? null : routes.get(best);
    }

    public void stop() {
        server.stop(0);
    }
}
