/*
 * Tests LibraryLoader.fetchLibrary against a local HTTP server that serves a Maven-style tree from
 * the files map. Each test publishes a jar, with or without a checksum file, builds a loader over
 * a data folder in the temp directory, and checks what ends up in libsDir. The cases cover
 * verified downloads, cache reuse, redirects and refusals on bad or missing checksums. The
 * requests list records every path the server was asked for, so a test can show that no download
 * happened.
 */
package mapkit;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.plugin.PluginDescriptionFile;
import org.draridex.yupay.Yupay;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.server.StandInServer;

class LibraryLoaderTest {
    static final byte[] JAR = "PK jar bytes".getBytes(StandardCharsets.UTF_8);

    @TempDir
    Path dir;
    HttpServer repo;
    String prefix;
    /** Path → body; an empty body answers a redirect to /elsewhere/real.jar. */
    final Map<String, byte[]> files = new ConcurrentHashMap<>();
    final List<String> requests = new CopyOnWriteArrayList<>();

    @BeforeEach
    void serveRepository() throws Exception {
        // Port 0 lets the OS pick a free port, and prefix reads it back after start.
        repo = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        repo.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            requests.add(path);
            byte[] body = files.get(path);
            // Empty bodies answer 302 with a relative Location that fetchLibrary must follow;
            // unknown paths answer 404 with no body.
            if (body != null && body.length == 0) {
                exchange.getResponseHeaders().add("Location", "/elsewhere/real.jar");
                exchange.sendResponseHeaders(302, -1);
            } else if (body == null) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        repo.start();
        prefix = "http://127.0.0.1:" + repo.getAddress().getPort() + "/maven2/";
    }

    @AfterEach
    void stop() {
        repo.stop(0);
    }

    LibraryLoader loader(String config) throws Exception {
        File data = dir.resolve("plugins/YuPay").toFile();
        data.mkdirs();
        // A null config writes nothing, so a config.yml from an earlier loader() call in the same
        // test stays in place.
        if (config != null) {
            Files.writeString(new File(data, "config.yml").toPath(), config);
        }
        StandInServer.PENDING.set(new StandInServer.PluginInit(
                new PluginDescriptionFile("YuPay", "1.0.0", "org.draridex.yupay.Yupay"), data));
        LibraryLoader loader = new LibraryLoader(new Yupay());
        loader.libsDir.mkdirs();
        return loader;
    }

    void publish(String artifact, byte[] jar, String algorithm, byte[] hashed) throws Exception {
        // Example: artifact good maps to /maven2/org/example/good/1.0/good-1.0.jar.
        String path = "/maven2/org/example/" + artifact + "/1.0/" + artifact + "-1.0.jar";
        files.put(path, jar);
        if (algorithm != null) {
            // The digest covers hashed, not jar, so passing other bytes publishes a non-matching
            // checksum; the file holds hex, two spaces and a name, in sha256sum style.
            String hex = HexFormat.of().formatHex(MessageDigest.getInstance(algorithm).digest(hashed));
            files.put(path + (algorithm.equals("SHA-256") ? ".sha256" : ".sha1"), (hex + "  x.jar\n").getBytes(StandardCharsets.UTF_8));
        }
    }

    File fetch(LibraryLoader loader, String artifact) {
        return loader.fetchLibrary("org.example", artifact, "1.0", prefix);
    }

    @Test
    void fetchesVerifiedJarsFollowsRedirectsAndReusesTheCache() throws Exception {
        LibraryLoader loader = loader(null);
        publish("good", JAR, "SHA-256", JAR);
        File jar = fetch(loader, "good");
        assertArrayEquals(JAR, Files.readAllBytes(jar.toPath()));

        requests.clear();
        assertEquals(jar, fetch(loader, "good"));
        // Only the jar path is checked, so requests for checksum files are still allowed on a
        // cache hit.
        assertFalse(requests.contains("/maven2/org/example/good/1.0/good-1.0.jar"), "cached jar is not downloaded again");
        assertEquals(jar, loader.fetchLibrary("org.example", "good", "1.0", "http://127.0.0.1:1/maven2/"), "offline: the cache stays");

        files.put("/elsewhere/real.jar", JAR);
        // The empty body makes this path redirect to /elsewhere/real.jar, which serves JAR, and
        // the SHA-1 covers JAR, so the redirected bytes verify.
        publish("moved", new byte[0], "SHA-1", JAR);
        assertArrayEquals(JAR, Files.readAllBytes(fetch(loader, "moved").toPath()));
    }

    @Test
    void refusesBadChecksumsAndRefetchesACorruptCache() throws Exception {
        LibraryLoader loader = loader(null);
        // The SHA-256 file is of other bytes, so verification fails and no jar may be left in
        // libsDir.
        publish("tampered", JAR, "SHA-256", "other".getBytes(StandardCharsets.UTF_8));
        assertNull(fetch(loader, "tampered"));
        assertFalse(new File(loader.libsDir, "tampered-1.0.jar").exists());

        // Having no checksum file at all also counts as a failure while verification is on.
        publish("unsigned", JAR, null, null);
        assertNull(fetch(loader, "unsigned"));
        assertFalse(new File(loader.libsDir, "unsigned-1.0.jar").exists());

        publish("cached", JAR, "SHA-1", JAR);
        File corrupt = new File(loader.libsDir, "cached-1.0.jar");
        // A cached file that fails the SHA-1 check is downloaded again instead of returned.
        Files.write(corrupt.toPath(), "broken".getBytes(StandardCharsets.UTF_8));
        assertArrayEquals(JAR, Files.readAllBytes(fetch(loader, "cached").toPath()));

        Files.write(corrupt.toPath(), "broken".getBytes(StandardCharsets.UTF_8));
        // Same data folder, now with verify-checksum false followed by a YAML comment: the broken
        // cache must come back as it is.
        LibraryLoader trusting = loader("library:\n  verify-checksum: false # 关闭\n");
        assertArrayEquals("broken".getBytes(StandardCharsets.UTF_8), Files.readAllBytes(fetch(trusting, "cached").toPath()));
    }
}
