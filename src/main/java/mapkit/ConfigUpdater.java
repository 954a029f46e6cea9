/*
 * Brings a user's config file up to the fixed target version 9 by merging it with a default
 * bundled in the plugin jar, and can also patch a single value in place. updateConfig copies the
 * bundled default when the file is missing or cannot be parsed. Otherwise, if the stored version
 * is lower, it backs the file up, lays the user's values over the default structure through
 * mergeDefaults, and writes the result through a temporary file that is read back before it
 * replaces the original. writeConfigValue edits the raw text through patchScalar instead, so other
 * lines, comments and ordering stay as they were.
 */
package mapkit;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;

import org.draridex.yupay.Yupay;

public final class ConfigUpdater {

    /**
     * 尝试更新配置文件到目标版本
     * 
     * @param plugin 插件实例
     * @param userConfigFile 用户的配置文件
     * @param defaultResourcePath 默认配置文件在jar包中的路径
     * @param versionKey 配置文件中版本号的键
     * @param messages 消息管理器，用于日志记录
     * @return 如果配置文件被创建或更新则返回true，否则返回false
     */
    public static boolean updateConfig(Yupay plugin, File userConfigFile, String defaultResourcePath, String versionKey, MessageManager messages) {
        // 如果配置文件不存在，直接复制默认配置
        if (!userConfigFile.exists()) {
            // A missing file returns true as a creation, or false when the resource is absent or
            // the copy fails.
            return copyDefaultResource(plugin, userConfigFile, defaultResourcePath, messages);
        }

        // The default is loaded before the user file is read, so an update never starts without a
        // structure to merge into; if the resource is missing, the user file is left untouched.
        Map<String, Object> defaultConfig = loadDefaultConfig(plugin, defaultResourcePath);
        if (defaultConfig == null) {
            plugin.getLogger().severe("无法加载默认配置资源: " + defaultResourcePath);
            return false;
        }

        Map<String, Object> userConfig;
        try {
            userConfig = ConfigLoader.readMapFile(userConfigFile);
        } catch (IOException e) {
            plugin.getLogger().log(Level.SEVERE, "当前配置文件损坏，使用默认配置覆盖", e);
            // An unparsable user file is replaced whole by the default with no backup, so its
            // earlier values are lost.
            return copyDefaultResource(plugin, userConfigFile, defaultResourcePath, messages);
        }

        // 获取当前和目标版本号
        int currentVersion = getNestedValue(userConfig, versionKey, 0);
        // A file without a numeric value at versionKey reads as version 0, so it always falls
        // below this and is upgraded.
        int targetVersion = 9;

        // Equal or higher versions, including hand-edited numbers above the target, are left alone
        // and return false.
        if (currentVersion >= targetVersion) {
            // 版本已最新或更高，无需处理
            return false;
        }

        // The backup name carries the old version, so config.yml at version 3 is copied to
        // config.yml.bak3; a failed copy is ignored and the update goes on without a backup.
        File backup = new File(userConfigFile.getParent(), userConfigFile.getName() + ".bak" + currentVersion);
        try {
            Files.copy(userConfigFile.toPath(), backup.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException ignored) {
        }

        // 核心逻辑：合并新旧配置
        Map<String, Object> mergedConfig = new LinkedHashMap<>(defaultConfig);

        // 递归合并旧配置中的值，但保持新配置的结构
        mergeDefaults(mergedConfig, userConfig, "");

        // 更新版本号
        mergedConfig.put(versionKey, targetVersion);

        try {
            // Writing to a sibling .tmp file and parsing it back means a failed write or parse
            // leaves the original file as it was; only a successful read-back reaches the move.
            File tmp = new File(userConfigFile.getParent(), userConfigFile.getName() + ".tmp");
            ConfigLoader.writeMapFile(tmp, mergedConfig);
            // 读回校验
            ConfigLoader.readMapFile(tmp);
            // 移动覆盖原文件
            Files.move(tmp.toPath(), userConfigFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
            if (messages != null) {
                plugin.getLogger().info(messages.getPlainMessage("log-config-updated", "file", userConfigFile.getName(), "version", String.valueOf(targetVersion)));
            } else {
                plugin.getLogger().info("配置文件 " + userConfigFile.getName() + " 已更新至版本 " + targetVersion);
            }
            return true;
        } catch (Exception e) {
            // Any exception from the write, the read-back or the move returns false, and the .bak
            // copy made earlier stays beside the file.
            plugin.getLogger().log(Level.SEVERE, "保存更新后的配置文件失败，已保留备份文件。错误：" + e.getMessage(), e);
            return false;
        }
    }

    /**
     * Lays the user's values over target, which starts as the default config. Only keys already
     * present in target are taken, so settings dropped from the default disappear, and keys new in
     * the default keep their default values. When both sides hold maps it recurses; otherwise the
     * user's value wins, even if its type differs. Example: default {a:1, b:{c:2, d:3}} with user
     * {b:{c:5}, x:9} gives {a:1, b:{c:5, d:3}}. Nested maps of target are not copied, so they are
     * edited in place.
     */
    @SuppressWarnings("unchecked")
    private static void mergeDefaults(Map<String, Object> target, Map<String, Object> source, String pathPrefix) {
        for (Map.Entry<String, Object> entry : source.entrySet()) {
            String key = entry.getKey();
            Object userValue = entry.getValue();
            String currentPath = pathPrefix.isEmpty() ? key : pathPrefix + "." + key;

            // 如果新版本配置中存在这个键
            if (target.containsKey(key)) {
                Object targetValue = target.get(key);
                // 如果新旧值都是Map，则递归合并
                if (userValue instanceof Map && targetValue instanceof Map) {
                    mergeDefaults((Map<String, Object>) targetValue, (Map<String, Object>) userValue, currentPath);
                } else {
                    // 否则，进行覆盖：用旧值替换新值
                    target.put(key, userValue);
                }
            }
        }
    }

    /**
     * Rewrites one scalar without reparsing the file. It returns true even when the key is not
     * found, because patchScalar then returns the text unchanged and the same bytes are written
     * back.
     */
    public static boolean writeConfigValue(Yupay plugin, File file, String key, Object value) {
        try {
            String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
            String updated = patchScalar(text, key, value);
            Files.write(file.toPath(), updated.getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException e) {
            plugin.getLogger().log(Level.SEVERE, "更新配置值失败: " + key, e);
            return false;
        }
    }

    /**
     * Finds a dotted key by indentation and rewrites the first matching line as "key: value". Each
     * segment must appear on a later line indented deeper than the previous match, and a
     * non-matching line at or left of the last matched indent restarts the search. Example for
     * db.port: "db:" at indent 0 starts the match, "  host: x" is skipped with no reset, and "
     * port: 5" at indent 2 completes it.
     */
    private static String patchScalar(String text, String dottedKey, Object rawValue) {
        String[] parts = dottedKey.split("\\.");
        if (parts.length == 0) return text;
        // The -1 limit keeps trailing empty strings, so a final newline survives the join at the
        // end.
        String[] lines = text.split("\n", -1);
        // 查找标量位置（仅支持缩进块结构），取第一个匹配
        int stack = 0;
        int lastIndent = -1;
        int targetLine = -1;
        String targetIndentStr = null;
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i];
            String trimmed = line.trim();
            if (trimmed.isEmpty() || trimmed.startsWith("#")) continue;
            int colon = trimmed.indexOf(':');
            if (colon == -1) continue;
            // The key is everything before the first colon, so only block-style "key: value" lines
            // can match.
            String k = trimmed.substring(0, colon).trim();
            // The indent is the count of leading whitespace characters, because trimmed first
            // occurs right after them.
            int indent = line.indexOf(trimmed);
            if (stack < parts.length && k.equals(parts[stack])) {
                if (stack == 0) {
                    lastIndent = indent;
                    stack++;
                    if (stack == parts.length) {
                        targetLine = i;
                        targetIndentStr = line.substring(0, indent);
                        break;
                    }
                } else {
                    if (indent > lastIndent) {
                        lastIndent = indent;
                        stack++;
                        if (stack == parts.length) {
                            targetLine = i;
                            targetIndentStr = line.substring(0, indent);
                            break;
                        }
                    } else {
                        // 深度不匹配，重置
                        stack = 0;
                        lastIndent = -1;
                    }
                }
            } else {
                // 若缩进减少，说明离开了当前块，重置匹配
                if (stack > 0 && indent <= lastIndent) {
                    stack = 0;
                    lastIndent = -1;
                }
            }
        }
        if (targetLine == -1) {
            return text; // 未找到则不改
        }

        // 重新构建该行
        for (int i = 0; i < lines.length; i++) {
            if (i == targetLine) {
                String line = lines[i];
                int colon = line.indexOf(':');
                if (colon == -1) continue;
                // The prefix keeps the original indentation and the key text up to the colon.
                String prefix = line.substring(0, colon);
                // 注释则保留，前面留一个空格，YAML 才把它当注释
                String comment = "";
                int hash = line.indexOf('#');
                // Only a '#' after the colon counts as an inline comment and is carried over after
                // the new value.
                if (hash != -1 && hash > colon) {
                    comment = " " + line.substring(hash);
                }
                // rawValue must be non-null; otherwise its toString is written as it is, so true
                // stays true and 2.5 stays 2.5.
                String valueStr = rawValue.toString();
                // 简单转义：包含特殊字符时用单引号包裹
                if (valueStr.isEmpty() || valueStr.contains(":") || valueStr.contains("#") || valueStr.startsWith(" ") || valueStr.endsWith(" ") || valueStr.contains("'") || valueStr.contains("\"")) {
                    // Single quotes inside the value are doubled, so it's becomes 'it''s' and a:b
                    // becomes 'a:b'.
                    valueStr = "'" + valueStr.replace("'", "''") + "'";
                }
                lines[i] = prefix + ": " + valueStr + comment;
            }
        }
        return String.join("\n", Arrays.asList(lines));
    }
    
    /**
     * Walks a dotted path through nested maps. A missing key, a non-map along the way or a
     * non-number at the end gives defaultValue, and intValue truncates numbers, so 2.7 reads as 2.
     */
    private static int getNestedValue(Map<String, Object> config, String path, int defaultValue) {
        String[] keys = path.split("\\.");
        Object current = config;
        for (String key : keys) {
            if (current instanceof Map) {
                current = ((Map<?, ?>) current).get(key);
            } else {
                return defaultValue;
            }
        }
        if (current instanceof Number) {
            return ((Number) current).intValue();
        }
        return defaultValue;
    }

    /**
     * Returns null after logging when the resource is absent or unreadable, and the caller stops
     * on null; try-with-resources accepts a null stream and skips closing it.
     */
    private static Map<String, Object> loadDefaultConfig(Yupay plugin, String path) {
        try (InputStream stream = plugin.getResource(path)) {
            if (stream == null) {
                plugin.getLogger().severe("默认资源不存在: " + path);
                return null;
            }
            return ConfigLoader.readMapStream(stream);
        } catch (IOException e) {
            plugin.getLogger().log(Level.SEVERE, "读取默认配置失败: " + path, e);
            return null;
        }
    }

    /**
     * Copies the bundled resource over the target and replaces any existing file, which is how an
     * unreadable config is reset; the log gives the version as "initial".
     */
    private static boolean copyDefaultResource(Yupay plugin, File to, String from, MessageManager messages) {
        try (InputStream stream = plugin.getResource(from)) {
            if (stream == null) {
                plugin.getLogger().severe("默认资源不存在: " + from);
                return false;
            }
            Files.copy(stream, to.toPath(), StandardCopyOption.REPLACE_EXISTING);
            if (messages != null) {
                plugin.getLogger().info(messages.getPlainMessage("log-config-updated", "file", to.getName(), "version", "initial"));
            } else {
                plugin.getLogger().info("配置文件 " + to.getName() + " 已创建。");
            }
            return true;
        } catch (IOException e) {
            plugin.getLogger().log(Level.SEVERE, "写入配置文件失败: " + to.getName(), e);
            return false;
        }
    }
}
