/*
 * Downloads dependency JARs from a repository with the standard group/artifact/version layout into
 * a libs folder, checks them against the repository's published hashes, and adds them to the
 * plugin's class loader by reflection. The constructor reads library.verify-checksum from
 * config.yml once. fetchLibrary then builds the repository path, decides whether a cached file can
 * be reused, downloads with manual redirect handling, and calls verifyChecksum, which fetches a
 * .sha256 or .sha1 file and compares it with computeDigest. fetchLibrary returns null on failure
 * after deleting the bad file, and addToClassLoader reports failure as false rather than throwing.
 */
package mapkit;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.logging.Logger;

import org.bukkit.plugin.java.JavaPlugin;
import org.draridex.yupay.Yupay;

/**
 * 依赖库自动下载器 & 动态加载器。
 *
 * <h3>校验开关（config.yml → library 节点）</h3>
 * <pre>
 * library:
 *   # 是否对缓存的 JAR 进行校验（新下载的 JAR 始终校验）
 *   verify-checksum: true
 * </pre>
 *
 * <h3>校验逻辑</h3>
 * <ul>
 *   <li>新下载的文件必须通过校验才允许加载。</li>
 *   <li>verify-checksum = true 时，缓存文件同样必须通过校验；校验失败时自动删除并重新下载。</li>
 *   <li>verify-checksum = false 时，缓存命中即直接返回，不做哈希校验。</li>
 *   <li>校验时优先请求 .sha256，不存在则退回 .sha1。</li>
 *   <li>任意一个校验文件存在即可，两者都不存在才抛出异常。</li>
 * </ul>
 * <p>下载时手动处理重定向。</p>
 */
public final class LibraryLoader {

    /**
     * 所有内置依赖库声明。
     * 格式：{ groupId, artifactId, version, mavenCentralPrefix }
     * <ul>
     *   <li>{@code mavenCentralPrefix} 必须以 {@code /} 结尾</li>
     *   <li>SHA-256 / SHA-1 校验文件自动从同一 URL + 相应后缀获取，无需手动填写</li>
     * </ul>
     */
    public static final String[][] LIBRARIES = {
            // ── 核心容器：WildFly + Undertow + jBoss Logging ──────────────────────
            {"org.jboss.logging", "jboss-logging", "3.4.3.Final", "https://repo1.maven.org/maven2/"},
            {"org.wildfly.common", "wildfly-common", "1.5.4.Final-format-001", "https://repo1.maven.org/maven2/"},
            {"org.jboss.threads", "jboss-threads", "3.5.1.Final", "https://repo1.maven.org/maven2/"},
            {"org.jboss.xnio", "xnio-api", "3.8.17.Final", "https://repo1.maven.org/maven2/"},
            {"org.jboss.xnio", "xnio-nio", "3.8.17.Final", "https://repo1.maven.org/maven2/"},
            {"io.undertow", "undertow-core", "2.2.39.Final", "https://repo1.maven.org/maven2/"},

            // ── 微信支付 ─────────────────────────────────────────────────────────
            {"com.github.wechatpay-apiv3", "wechatpay-java", "0.2.17", "https://repo1.maven.org/maven2/"},
            {"com.github.wechatpay-apiv3", "wechatpay-java-core", "0.2.17", "https://repo1.maven.org/maven2/"},

            // ── OkHttp5 生态 ────────────────────────────────────────────────────
            {"com.squareup.okhttp3", "okhttp", "5.0.0-alpha.14", "https://repo1.maven.org/maven2/"},
            {"com.squareup.okio", "okio-jvm", "3.17.0", "https://repo1.maven.org/maven2/"},
            {"org.jetbrains.kotlin", "kotlin-stdlib", "2.3.20", "https://repo1.maven.org/maven2/"},

            // ── SLF4J ────────────────────────────────────────────────────────────
            {"org.slf4j", "slf4j-api", "2.0.17", "https://repo1.maven.org/maven2/"},
            {"org.slf4j", "slf4j-nop", "2.0.17", "https://repo1.maven.org/maven2/"},

            // ── 支付宝 ───────────────────────────────────────────────────────────
            {"com.alipay.sdk", "alipay-sdk-java", "4.40.734.ALL", "https://repo1.maven.org/maven2/"},
            {"commons-logging", "commons-logging", "1.3.6", "https://repo1.maven.org/maven2/"},
            {"org.bouncycastle", "bcprov-jdk15on", "1.70", "https://repo1.maven.org/maven2/"},
            {"com.google.zxing", "core", "3.5.3", "https://repo1.maven.org/maven2/"},

            // ── 数据库：MySQL + SQLite + HikariCP ───────────────────────────────
            {"com.mysql", "mysql-connector-j", "9.6.0", "https://repo1.maven.org/maven2/"},
            {"org.xerial", "sqlite-jdbc", "3.51.3.0", "https://repo1.maven.org/maven2/"},
            {"com.zaxxer", "HikariCP", "4.0.3", "https://repo1.maven.org/maven2/"},

            // ── YAML 配置：Jackson（snakeyaml 由服务端提供）──────────────────────
            {"com.fasterxml.jackson.core", "jackson-annotations", "2.18.2", "https://repo1.maven.org/maven2/"},
            {"com.fasterxml.jackson.core", "jackson-core", "2.18.2", "https://repo1.maven.org/maven2/"},
            {"com.fasterxml.jackson.core", "jackson-databind", "2.18.2", "https://repo1.maven.org/maven2/"},
            {"com.fasterxml.jackson.dataformat", "jackson-dataformat-yaml", "2.18.2", "https://repo1.maven.org/maven2/"},
    };


    // ────────────────────────────────────────────────────────────────────────────────
    // 核心配置字段
    // ────────────────────────────────────────────────────────────────────────────────

    private final JavaPlugin plugin;
    /**
     * Directory under the plugin data folder holding JARs named artifactId-version.jar;
     * fetchLibrary uses it as its cache.
     */
    public final File libsDir;
    public final Logger logger;

    /**
     * 是否对缓存的 JAR 进行哈希完整性校验。
     * true  → 缓存命中时同样校验，不通过则删除并重新下载。
     * false → 缓存命中时直接信任文件；新下载的文件仍会校验。
     */
    private final boolean verifyChecksum;

    // ────────────────────────────────────────────────────────────────────────────────
    // 构造 & 初始化
    // ────────────────────────────────────────────────────────────────────────────────

    public LibraryLoader(Yupay plugin) {
        this.plugin = plugin;
        this.libsDir = new File(plugin.getDataFolder(), "libs");
        this.logger = plugin.getLogger();

        File configFile = new File(plugin.getDataFolder(), "config.yml");
        {
            // Starts at true so that a missing config.yml, a missing key or a read error all leave
            // cached-JAR verification on; the block lets the final field be assigned exactly once.
            boolean tmp = true;
            if (configFile.exists()) {
                try {
                    tmp = readVerifyChecksumSetting(configFile);
                } catch (IOException e) {
                    // Only I/O errors are caught; the setting keeps its default instead of
                    // stopping plugin start-up.
                    logger.warning("[LibraryLoader] 读取 library.verify-checksum 失败，使用默认值 true: " + e.getMessage());
                }
            }
            this.verifyChecksum = tmp;
        }
        logger.info("[LibraryLoader] 依赖校验开关: " + (verifyChecksum ? "启用" : "关闭"));
    }

    /**
     * 逐行读取 config.yml，手动提取 library.verify-checksum 字段。
     * <p>
     * 需要 library 节点下存在 verify-checksum: true/false 行，
     * 缺少该字段时返回 true。
     */
    private static boolean readVerifyChecksumSetting(File configFile) throws IOException {
        // Scans the file line by line rather than with a YAML parser, so it only understands a
        // line whose trimmed text starts with "library:" followed by indented lines.
        try (BufferedReader br = new BufferedReader(
                new InputStreamReader(new FileInputStream(configFile), StandardCharsets.UTF_8))) {

            boolean inLibrary = false;
            String line;

            while ((line = br.readLine()) != null) {
                String trimmed = line.trim();
                // Comment lines are skipped before the section-end test, so an unindented comment
                // inside the library block does not end it.
                if (trimmed.startsWith("#")) continue;

                if (!inLibrary) {
                    // Any line whose trimmed text starts with "library:" opens the section, even
                    // an indented one nested under another key.
                    if (trimmed.startsWith("library:")) {
                        inLibrary = true;
                    }
                    continue;
                }

                // 进入 library 节点后，遇到顶级 key（无前导空格）说明 library 节点已结束
                if (!trimmed.isEmpty() && !Character.isWhitespace(line.charAt(0))) {
                    break;
                }

                // Blank lines reach here and are ignored. The first matching key wins, and a value
                // like "false  # off" has its trailing comment cut, leaving "false".
                if (trimmed.startsWith("verify-checksum:")) {
                    String val = trimmed.substring("verify-checksum:".length()).trim();
                    int comment = val.indexOf('#');
                    if (comment != -1) val = val.substring(0, comment).trim();
                    // parseBoolean ignores case and returns true only for "true", so "yes", "on"
                    // or an empty value turn verification off.
                    return Boolean.parseBoolean(val);
                }
            }
        }
        // Reached when there is no library section, or the section ends without the key.
        return true; // 字段不存在时默认开启校验
    }

    // ────────────────────────────────────────────────────────────────────────────────
    // 下载主逻辑
    // ────────────────────────────────────────────────────────────────────────────────

    /**
     * 下载一个 JAR 到 libs/ 目录，下载后始终进行哈希校验。
     * 缓存命中时，根据 {@link #verifyChecksum} 决定是否校验后返回。
     *
     * @return 成功时返回本地文件；失败或校验不通过时返回 {@code null}
     */
    public File fetchLibrary(String groupId, String artifactId, String version, String mavenCentralPrefix) {
        // Builds the repository layout from the coordinates: "org.slf4j", "slf4j-api", "2.0.17"
        // give the local name slf4j-api-2.0.17.jar and the path
        // org/slf4j/slf4j-api/2.0.17/slf4j-api-2.0.17.jar, appended to the prefix, which therefore
        // needs its trailing slash.
        String fileName = artifactId + "-" + version + ".jar";
        File localFile = new File(libsDir, fileName);

        String groupPath = groupId.replace('.', '/');
        String relativePath = groupPath + '/' + artifactId + '/' + version + '/' + fileName;
        String directUrl = mavenCentralPrefix + relativePath;

        // ── 缓存命中 ────────────────────────────────────────────────────────────
        if (localFile.exists() && localFile.length() > 0) {
            // Reached only for an existing non-empty file; a zero-length file falls through to the
            // download, which overwrites it.
            if (!verifyChecksum) {
                // 关闭校验：缓存命中即直接返回，不做任何哈希检查
                logger.info("[LibraryLoader] 缓存命中，跳过校验：" + fileName);
                return localFile;
            }

            // 开启校验：对缓存文件执行哈希校验
            logger.info("[LibraryLoader] 缓存命中，校验完整性：" + fileName);
            try {
                // Checksum files are looked up beside the direct URL, not any redirect target, so
                // cached and new files are checked against the same location.
                verifyChecksum(localFile, directUrl);
                logger.info("[LibraryLoader] ✓ 校验通过（缓存）：" + fileName);
                return localFile;
            } catch (IOException e) {
                // With a cause, no checksum file could be fetched (offline, say); the jar was
                // verified when it was downloaded, so it is kept and used.
                if (e.getCause() != null) {
                    logger.warning("[LibraryLoader] 无法获取校验文件，使用缓存：" + fileName);
                    return localFile;
                }
                // Hash mismatches are thrown without a cause, so this branch means the content
                // really differs; the file is removed and the download below writes a fresh copy.
                logger.warning("[LibraryLoader] ✗ 缓存校验失败，将重新下载：" + fileName);
                localFile.delete();
                // 继续执行下方下载逻辑
            }
        }

        // ── 下载 JAR ─────────────────────────────────────────────────────────────
        logger.info("[LibraryLoader] 下载中：" + fileName + "  ←  " + directUrl);

        try {
            // Redirects are followed by hand because openConnection turns automatic following off;
            // each pass of the loop makes one request.
            String currentUrl = directUrl;
            int maxRedirects = 5;

            // With maxRedirects 5 the loop makes at most six requests: a redirect on passes 0 to 4
            // moves on, and a redirect on pass 5 hits the limit check below and throws.
            for (int redirect = 0; redirect <= maxRedirects; redirect++) {
                HttpURLConnection conn = openConnection(currentUrl);
                int status = conn.getResponseCode();

                if (status == HttpURLConnection.HTTP_MOVED_PERM
                        || status == HttpURLConnection.HTTP_MOVED_TEMP
                        || status == HttpURLConnection.HTTP_SEE_OTHER
                        || status == 307 || status == 308) {
                    String location = conn.getHeaderField("Location");
                    conn.disconnect();
                    if (location == null || location.isEmpty()) {
                        throw new IOException("重定向响应缺少 Location 头（HTTP " + status + "）");
                    }
                    // A Location that does not start with "http" is treated as relative and
                    // resolved against the current URL, so "/x/y.jar" keeps the current scheme and
                    // host.
                    if (!location.startsWith("http")) {
                        URL base = new URL(currentUrl);
                        location = new URL(base, location).toString();
                    }
                    currentUrl = location;
                    // 继续下一轮请求
                } else if (status == HttpURLConnection.HTTP_OK) {
                    // The body is streamed in 64 KiB chunks into the target file, replacing
                    // earlier content; the connection is closed even if copying fails.
                    try (InputStream in = new BufferedInputStream(conn.getInputStream(), 65536);
                         OutputStream out = new FileOutputStream(localFile)) {
                        byte[] buf = new byte[65536];
                        int len;
                        while ((len = in.read(buf)) != -1) {
                            out.write(buf, 0, len);
                        }
                    } finally {
                        conn.disconnect();
                    }
                    logger.info("[LibraryLoader] ✓ 下载完成：" + fileName
                            + "（" + (localFile.length() / 1024) + " KB）");
                    // Leaving the loop here skips the redirect-limit check, which only matters
                    // after a redirect.
                    break; // 下载成功
                } else {
                    conn.disconnect();
                    // Any other status, such as 404, aborts the download with no retry.
                    throw new IOException("HTTP " + status + "：" + currentUrl);
                }

                if (redirect == maxRedirects) {
                    throw new IOException("重定向次数超过上限（" + maxRedirects + "），最终 URL：" + currentUrl);
                }
            }

        } catch (Exception e) {
            // Any exception, including a malformed URL or a timeout, lands here; the partly
            // written file is deleted so it is not taken as a cache hit on the next call.
            logger.severe("[LibraryLoader] ✗ 下载失败：" + directUrl);
            logger.severe("[LibraryLoader]   原因：" + e.getMessage());
            deleteFile(localFile);
            return null;
        }

        // ── 下载完成后校验 ────────────────────────────────────────────────────────
        try {
            // A new download is checked whatever the verifyChecksum setting is, and unlike the
            // cached path, an unreachable checksum file also rejects it.
            verifyChecksum(localFile, directUrl);
            logger.info("[LibraryLoader] ✓ 校验通过（新下载）：" + fileName);
        } catch (IOException e) {
            logger.severe("[LibraryLoader] ✗ 下载后校验失败，拒绝加载：" + fileName);
            logger.severe("[LibraryLoader]   原因：" + e.getMessage());
            deleteFile(localFile);
            return null;
        }

        return localFile;
    }

    // ────────────────────────────────────────────────────────────────────────────────
    // 哈希校验
    // ────────────────────────────────────────────────────────────────────────────────

    /**
     * 对 {@code jarFile} 进行哈希校验。
     * <ol>
     *   <li>依次尝试 SHA-256、SHA-1：先尝试请求 .sha256，再请求 .sha1，任意一个存在即可。</li>
     *   <li>若两者都无法获取，抛出异常。</li>
     *   <li>计算本地文件哈希并与期望值比对，不一致则抛出异常。</li>
     * </ol>
     *
     * @param jarFile  本地 JAR 文件
     * @param jarUrl   JAR 的下载 URL（校验文件 URL 基于此 URL 拼接后缀）
     * @throws IOException 哈希不匹配、或无可用校验文件时
     */
    private static void verifyChecksum(File jarFile, String jarUrl) throws IOException {
        // 优先尝试 SHA-256，再回退到 SHA-1
        String[][] algorithms = {
                {"SHA-256", ".sha256"},
                {"SHA-1", ".sha1"}
        };

        // Stays null until a checksum file is read; lastError keeps the latest failure, which is
        // the .sha1 one when both fail.
        Checksum checksum = null;
        IOException lastError = null;

        // The first checksum file that can be fetched fixes the algorithm; once .sha256 is read, a
        // mismatch is not retried with .sha1.
        for (String[] algo : algorithms) {
            try {
                String expectedHex = fetchExpectedChecksum(jarUrl + algo[1]);
                checksum = new Checksum(algo[0], expectedHex);
                break; // 找到可用的校验规则，退出循环
            } catch (IOException e) {
                lastError = e; // 记录，尝试下一个算法
            }
        }

        // The fetch error is attached as the cause; fetchLibrary uses that cause to tell an
        // unavailable checksum apart from a mismatch, which is thrown without one.
        if (checksum == null) {
            // 两种校验文件都不存在，抛出异常
            throw new IOException("无法从仓库获取任何校验文件：" + jarUrl
                    + "\n  最后一次错误：" + (lastError != null ? lastError.getMessage() : "未知"), lastError);
        }

        // An IOException from computeDigest, such as an unsupported algorithm wrapped with a
        // cause, propagates out of this method unchanged.
        String actualHex = computeDigest(jarFile, checksum.algorithm);

        // Compared ignoring case; both sides are lowercase hex when they come from the two
        // helpers.
        if (!checksum.hash.equalsIgnoreCase(actualHex)) {
            throw new IOException(
                    checksum.algorithm + " 不匹配！\n"
                            + "  期望（仓库）：" + checksum.hash + "\n"
                            + "  实际（本地）：" + actualHex + "\n"
                            + "  文件可能已损坏或被篡改：" + jarFile.getAbsolutePath()
            );
        }
    }

    // ────────────────────────────────────────────────────────────────────────────────
    // 工具方法
    // ────────────────────────────────────────────────────────────────────────────────

    /**
     * 从 Maven .sha1 / .sha256 文件中读取期望哈希值。
     * 文件格式：第一行为十六进制哈希值（可能含空格 + 文件名，只取第一段）。
     *
     * @return 小写十六进制哈希字符串
     */
    private static String fetchExpectedChecksum(String checksumUrl) throws IOException {
        // Null-initialised so the finally block skips disconnecting when openConnection itself
        // throws.
        HttpURLConnection conn = null;
        try {
            conn = openConnection(checksumUrl);
            int status = conn.getResponseCode();
            // A 404 for the .sha256 file ends up here and lets verifyChecksum fall back to .sha1.
            if (status != HttpURLConnection.HTTP_OK) {
                throw new IOException("获取校验文件失败，HTTP " + status + "：" + checksumUrl);
            }
            try (BufferedReader br = new BufferedReader(
                    new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8))) {
                // Only the first line is used; its first whitespace-separated token is lowercased,
                // so "ABC123  lib.jar" yields "abc123".
                String line = br.readLine();
                if (line == null || line.trim().isEmpty()) {
                    throw new IOException("校验文件为空：" + checksumUrl);
                }
                // Maven 校验文件格式：<hex>  <filename> 或纯 <hex>
                // 只取第一段（哈希值）
                return line.trim().split("\\s+")[0].toLowerCase();
            }
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    /**
     * 计算文件的指定算法哈希值（小写十六进制字符串）。
     *
     * @param file      待计算哈希的文件
     * @param algorithm 哈希算法名称，如 "SHA-1" 或 "SHA-256"
     * @return 十六进制哈希字符串
     */
    private static String computeDigest(File file, String algorithm) throws IOException {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance(algorithm);
        } catch (NoSuchAlgorithmException e) {
            throw new IOException("当前 JVM 不支持算法：" + algorithm, e);
        }
        // Reading in 64 KiB chunks means a large JAR is never held in memory whole.
        try (InputStream in = new BufferedInputStream(new FileInputStream(file), 65536)) {
            byte[] buf = new byte[65536];
            int len;
            while ((len = in.read(buf)) != -1) {
                digest.update(buf, 0, len);
            }
        }
        byte[] bytes = digest.digest();
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // "%02x" prints each byte unsigned as two lowercase hex digits, so 0x0F becomes "0f"
            // and -1 becomes "ff"; SHA-256 yields 64 characters and SHA-1 yields 40.
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    /**
     * 创建不自动跟随重定向的 HTTP 连接，重定向由调用方手动处理。
     */
    private static HttpURLConnection openConnection(String urlStr) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(urlStr).openConnection();
        // Automatic redirects are off so fetchLibrary can resolve Location headers itself; a
        // checksum request that gets a redirect status fails as non-200.
        conn.setInstanceFollowRedirects(false);
        // Connecting gives up after 15 seconds and a stalled read after 60, both surfacing as
        // IOExceptions.
        conn.setConnectTimeout(15_000);
        conn.setReadTimeout(60_000);
        conn.setRequestProperty("User-Agent", "YuPay-LibraryLoader/1.0");
        return conn;
    }

    private static void deleteFile(File file) {
        // The delete result is ignored; a file that cannot be removed stays in place.
        if (file.exists()) {
            //noinspection ResultOfMethodCallIgnored
            file.delete();
        }
    }

    // ────────────────────────────────────────────────────────────────────────────────
    // 动态注入类加载器
    // ────────────────────────────────────────────────────────────────────────────────

    /**
     * 通过反射将 JAR 注入当前插件的类加载器。
     *
     * @param jarFile 本地 JAR 文件
     * @return 注入成功返回 {@code true}，否则返回 {@code false}
     */
    public boolean addToClassLoader(File jarFile) {
        try {
            // The cast requires the plugin's class loader to be a URLClassLoader; any other kind
            // throws ClassCastException, which is caught below and reported as false.
            URLClassLoader ucl = (URLClassLoader) plugin.getClass().getClassLoader();
            // addURL is protected, so it is looked up on URLClassLoader and made accessible; on
            // Java 9 and later module rules can refuse that step.
            Method addUrl = URLClassLoader.class.getDeclaredMethod("addURL", URL.class);
            addUrl.setAccessible(true);
            addUrl.invoke(ucl, jarFile.toURI().toURL());
            return true;
        } catch (Exception e) {
            logger.severe("[LibraryLoader] ✗ 注入类加载器失败：" + jarFile.getName());
            logger.severe("[LibraryLoader]   原因：" + e.getMessage());
            // The exception is matched by simple class name, and the logged JVM option opens
            // java.net to unnamed modules.
            if (e.getClass().getSimpleName().equals("InaccessibleObjectException")) {
                logger.severe("[LibraryLoader]   Java 9+ 解决方案：在启动脚本中添加 JVM 参数：");
                logger.severe("[LibraryLoader]     --add-opens java.base/java.net=ALL-UNNAMED");
            }
            // Failures are logged and returned as false rather than thrown, leaving the caller to
            // decide whether to carry on.
            return false;
        }
    }
}
