package mapkit;

/**
 * 内部数据类：携带算法名称与期望哈希值。
 */
final class Checksum {
    /**
     * Must be a name MessageDigest accepts, because computeDigest passes it straight in.
     */
    final String algorithm; // "SHA-256" or "SHA-1"
    final String hash; // 十六进制哈希字符串

    Checksum(String algorithm, String hash) {
        this.algorithm = algorithm;
        this.hash = hash;
    }
}
