// Stand-in for the WeChat Pay / Alipay gateways: TLS, trust, HTTPS server, and the proxy leading the gateway hosts here.
package standin.gateway;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.*;
import java.net.*;
import java.security.KeyStore;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import javax.net.ssl.*;

final class GatewayNet {
    static final Set<String> HOSTS = Set.of("api.mch.weixin.qq.com", "openapi.alipay.com");
    private static final char[] PASSWORD = "changeit".toCharArray();

    /**
     * The gateway's TLS key and certificate (SAN api.mch.weixin.qq.com, openapi.alipay.com), made once with:
     * <pre>
     * keytool -genkeypair -alias standin-gateway -keyalg RSA -keysize 2048 -validity 36500 \
     *   -dname "CN=api.mch.weixin.qq.com, O=YuPay stand-in gateway" \
     *   -ext "SAN=dns:api.mch.weixin.qq.com,dns:openapi.alipay.com" \
     *   -storetype PKCS12 -keystore standin-gateway.p12 -storepass changeit -keypass changeit
     * </pre>
     */
    static KeyStore serverKeyStore() throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = GatewayNet.class.getResourceAsStream("/standin-gateway.p12")) {
            if (in == null) throw new IllegalStateException("standin-gateway.p12 missing from the classpath");
            ks.load(in, PASSWORD);
        }
        return ks;
    }

    static SSLContext serverContext(KeyStore ks) throws Exception {
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASSWORD);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    /**
     * JDK cacerts plus the gateway certificate as the JVM's default trust: a file named by the javax.net.ssl.trustStore
     * properties (OkHttp's platform trust manager is TrustManagerFactory.init(null), which reads them), and the
     * SSLContext / HttpsURLConnection defaults.
     */
    static void installTrust(KeyStore server, File dir) throws Exception {
        KeyStore trust = KeyStore.getInstance("PKCS12");
        trust.load(null, null);
        KeyStore ca = KeyStore.getInstance(KeyStore.getDefaultType());
        try (InputStream in = new FileInputStream(new File(System.getProperty("java.home"), "lib/security/cacerts"))) {
            ca.load(in, null);
        }
        for (String alias : Collections.list(ca.aliases())) trust.setCertificateEntry(alias, ca.getCertificate(alias));
        trust.setCertificateEntry("standin-gateway", server.getCertificate("standin-gateway"));
        // Not in dir: the first gateway's folder may be deleted (a test's temporary folder) while the JVM goes on.
        File file = File.createTempFile("standin-truststore", ".p12");
        file.deleteOnExit();
        try (OutputStream out = new FileOutputStream(file)) {
            trust.store(out, PASSWORD);
        }
        System.setProperty("javax.net.ssl.trustStore", file.getAbsolutePath());
        System.setProperty("javax.net.ssl.trustStorePassword", new String(PASSWORD));
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trust);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(null, tmf.getTrustManagers(), null);
        SSLContext.setDefault(ctx);
        HttpsURLConnection.setDefaultSSLSocketFactory(ctx.getSocketFactory());
    }

    /** Sends the two gateway hosts to the running proxy, everything else to the selector that was there before. */
    static final class Selector extends ProxySelector {
        final ProxySelector previous;
        volatile int proxyPort; // 0: no gateway running

        Selector(ProxySelector previous) {
            this.previous = previous;
        }

        @Override
        public List<Proxy> select(URI uri) {
            String scheme = String.valueOf(uri.getScheme()).toLowerCase(Locale.ROOT);
            if (proxyPort != 0 && HOSTS.contains(String.valueOf(uri.getHost()).toLowerCase(Locale.ROOT))
                    && (scheme.equals("https") || scheme.equals("http"))) {
                return List.of(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(InetAddress.getLoopbackAddress(), proxyPort)));
            }
            return previous != null ? previous.select(uri) : List.of(Proxy.NO_PROXY);
        }

        @Override
        public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
            if (previous != null) previous.connectFailed(uri, sa, ioe);
        }
    }

    /** A loopback listener; each accepted socket is served on its own daemon thread. */
    static final class Listener {
        final ServerSocket server;
        final Set<Closeable> open = ConcurrentHashMap.newKeySet();

        Listener(ServerSocket server, Consumer<Socket> serve) {
            this.server = server;
            open.add(server);
            daemon(() -> {
                while (!server.isClosed()) {
                    try {
                        Socket s = server.accept();
                        open.add(s);
                        daemon(() -> {
                            try {
                                serve.accept(s);
                            } finally {
                                open.remove(s);
                            }
                        });
                    } catch (IOException e) {
                        return;
                    }
                }
            });
        }

        int port() {
            return server.getLocalPort();
        }

        void close() {
            open.forEach(GatewayNet::close);
        }
    }

    /** The proxy: CONNECT to one of the two gateway hosts is piped to the HTTPS server; anything else is refused. */
    static Listener connectProxy(int httpsPort) throws IOException {
        Listener[] self = new Listener[1];
        self[0] = new Listener(new ServerSocket(0, 50, InetAddress.getLoopbackAddress()), client -> {
            try {
                String[] first = readHead(client.getInputStream()).split("\r\n", 2)[0].split(" ");
                String target = first.length > 1 ? first[1].toLowerCase(Locale.ROOT) : "";
                if (!first[0].equals("CONNECT") || !HOSTS.contains(target.replaceFirst(":\\d+$", ""))) {
                    client.getOutputStream().write("HTTP/1.1 403 Forbidden\r\nContent-Length: 0\r\n\r\n".getBytes(UTF_8));
                    close(client);
                    return;
                }
                Socket upstream = new Socket(Proxy.NO_PROXY);
                self[0].open.add(upstream);
                upstream.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), httpsPort));
                client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(UTF_8));
                AtomicInteger done = new AtomicInteger();
                daemon(() -> pipe(upstream, client, done));
                pipe(client, upstream, done);
                self[0].open.remove(upstream);
            } catch (IOException e) {
                close(client);
            }
        });
        return self[0];
    }

    /** Copies one direction; the second direction to end closes both sockets. */
    private static void pipe(Socket from, Socket to, AtomicInteger done) {
        try {
            from.getInputStream().transferTo(to.getOutputStream());
            to.shutdownOutput();
        } catch (IOException e) {
            done.incrementAndGet();
        }
        if (done.incrementAndGet() >= 2) {
            close(from);
            close(to);
        }
    }

    /** One request and the answer to it. */
    static final class Exchange {
        final String method, path, query;
        final Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        final Map<String, String> answerHeaders = new LinkedHashMap<>();
        String body, type = "text/plain", answer = "";
        int status = 200;

        Exchange(String method, String target) {
            this.method = method;
            int q = target.indexOf('?');
            path = q < 0 ? target : target.substring(0, q);
            query = q < 0 ? null : target.substring(q + 1);
        }

        void reply(int status, String type, String answer, Map<String, String> headers) {
            this.status = status;
            this.type = type;
            this.answer = answer;
            answerHeaders.putAll(headers);
        }
    }

    /**
     * A minimal HTTP/1.1 server over TLS (Content-Length bodies, keep-alive). Not com.sun.net.httpserver: that one
     * rewrites header names ("Wechatpay-timestamp") and the WeChat SDK looks them up case-sensitively.
     */
    static Listener httpsServer(SSLContext ctx, Consumer<Exchange> handler) throws IOException {
        return new Listener(ctx.getServerSocketFactory().createServerSocket(0, 50, InetAddress.getLoopbackAddress()), s -> {
            try (s) {
                InputStream in = new BufferedInputStream(s.getInputStream());
                OutputStream out = new BufferedOutputStream(s.getOutputStream());
                for (String head; !(head = readHead(in)).isBlank(); ) {
                    String[] lines = head.split("\r\n");
                    String[] first = lines[0].split(" ");
                    Exchange ex = new Exchange(first[0], first.length > 1 ? first[1] : "/");
                    for (int i = 1; i < lines.length; i++) {
                        int c = lines[i].indexOf(':');
                        if (c > 0) ex.headers.put(lines[i].substring(0, c).trim(), lines[i].substring(c + 1).trim());
                    }
                    ex.body = new String(in.readNBytes(Integer.parseInt(ex.headers.getOrDefault("Content-Length", "0"))),
                            UTF_8);
                    try {
                        handler.accept(ex);
                    } catch (RuntimeException e) {
                        ex.reply(500, "text/plain", "stand-in error: " + e, Map.of());
                    }
                    byte[] bytes = ex.answer.getBytes(UTF_8);
                    StringBuilder h = new StringBuilder("HTTP/1.1 " + ex.status + (ex.status == 200 ? " OK" : " Error"));
                    h.append("\r\nContent-Type: ").append(ex.type).append("\r\n");
                    ex.answerHeaders.forEach((k, v) -> h.append(k).append(": ").append(v).append("\r\n"));
                    h.append("Content-Length: ").append(bytes.length).append("\r\n\r\n");
                    out.write(h.toString().getBytes(UTF_8));
                    out.write(bytes);
                    out.flush();
                    if ("close".equalsIgnoreCase(ex.headers.get("Connection"))) return;
                }
            } catch (IOException | RuntimeException ignored) {
                // the client went away
            }
        });
    }

    /** Request line and headers, byte by byte so nothing after them is consumed. */
    private static String readHead(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (int c, n; sb.length() < 16384 && (c = in.read()) >= 0; ) {
            sb.append((char) c);
            if (c == '\n' && (n = sb.length()) >= 4 && sb.charAt(n - 2) == '\r' && sb.charAt(n - 3) == '\n') break;
        }
        return sb.toString();
    }

    static void daemon(Runnable r) {
        Thread t = new Thread(r, "payment-gateway-stand-in");
        t.setDaemon(true);
        t.start();
    }

    static void close(Closeable c) {
        try {
            c.close();
        } catch (IOException ignored) {
            // already closed
        }
    }
}
