package stubs.exchange;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.time.Duration;

import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.io.Content;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.server.SecureRequestCustomizer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.SslConnectionFactory;
import org.eclipse.jetty.util.Callback;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.eclipse.jetty.websocket.server.WebSocketUpgradeHandler;

/**
 * Stands in for the exchange's hosts (REST on api/fapi/dapi.binance.com, testnet.binance.vision and
 * testnet.binancefuture.com; websockets on stream/fstream/dstream hosts): one TLS listener on 443 and
 * one on 9443 of 127.0.0.1, reached through -Djdk.net.hosts.file and a trust store holding the
 * certificate made at build time. start() binds once per JVM; reset() reloads the data files.
 */
public final class ExchangeStandIn {
    private static final String PASSWORD = "standin";
    private static final Streams STREAMS = new Streams();
    private static volatile Exchange exchange;
    private static Server server;

    private ExchangeStandIn() {
    }

    static Exchange exchange() {
        return exchange;
    }

    /** Binds 127.0.0.1:443 and :9443 unless already bound in this JVM. */
    public static synchronized void start() {
        if (server != null) return;
        reset();
        try {
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = ExchangeStandIn.class.getResourceAsStream("/stubs/exchange/keystore.p12")) {
                keys.load(in, PASSWORD.toCharArray());
            }
            SslContextFactory.Server tls = new SslContextFactory.Server();
            tls.setKeyStore(keys);
            tls.setKeyStorePassword(PASSWORD);
            tls.setProvider("SunJSSE");
            HttpConfiguration http = new HttpConfiguration();
            http.setSendServerVersion(false);
            http.addCustomizer(new SecureRequestCustomizer(false));
            Server s = new Server();
            for (int port : new int[]{443, 9443}) {
                ServerConnector c = new ServerConnector(s, new SslConnectionFactory(tls, "http/1.1"), new HttpConnectionFactory(http));
                c.setHost(System.getProperty("standin.host", "127.0.0.1"));
                c.setPort(port);
                s.addConnector(c);
            }
            Rest rest = new Rest();
            WebSocketUpgradeHandler ws = WebSocketUpgradeHandler.from(s, container -> {
                container.setIdleTimeout(Duration.ofDays(1));
                container.addMapping("/ws", STREAMS::create);
                container.addMapping("/ws/*", STREAMS::create);
                container.addMapping("/stream", STREAMS::create);
            });
            ws.setHandler(new Handler.Abstract() {
                @Override
                public boolean handle(Request request, Response response, Callback callback) {
                    Rest.Reply r = rest.handle(request.getMethod(), request.getHttpURI().getPath(), request.getHttpURI().getQuery(),
                            request.getHeaders().get("X-MBX-APIKEY"));
                    response.setStatus(r.status());
                    response.getHeaders().put(HttpHeader.CONTENT_TYPE, "application/json;charset=UTF-8");
                    Content.Sink.write(response, true, r.body(), callback);
                    return true;
                }
            });
            s.setHandler(ws);
            startWithJdkProviders(s);
            server = s;
        } catch (Exception e) {
            throw new IllegalStateException("exchange stand-in did not start", e);
        }
    }

    /**
     * Starts the server while only the JDK's security providers are installed: a test host (Robolectric)
     * may have put another TLS provider first, in whose presence the JDK's TLS does not initialise.
     */
    private static void startWithJdkProviders(Server s) throws Exception {
        Provider[] all = Security.getProviders();
        for (Provider p : all) if (!p.getClass().getName().startsWith("sun.") && !p.getClass().getName().startsWith("com.sun.")) Security.removeProvider(p.getName());
        try {
            s.start();
        } finally {
            for (int i = 0; i < all.length; i++) if (Security.getProvider(all[i].getName()) == null) Security.insertProviderAt(all[i], i + 1);
        }
    }

    /** Reloads accounts, symbols and books from the data files: orders, fills and listen keys are gone. */
    public static void reset() {
        exchange = new Exchange(ExchangeStandIn::read, STREAMS);
    }

    /** A data file from -Dstandin.data=<dir> if set, else from the classpath (the module's data/ folder). */
    private static String read(String name) {
        try {
            String dir = System.getProperty("standin.data");
            if (dir != null) return Files.readString(Path.of(dir, name));
            try (InputStream in = ExchangeStandIn.class.getResourceAsStream("/stubs/exchange/data/" + name)) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("exchange stand-in listening on 127.0.0.1:443 and :9443");
        server.join();
    }
}
