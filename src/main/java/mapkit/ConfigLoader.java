package mapkit;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;
import com.fasterxml.jackson.dataformat.yaml.YAMLGenerator;
import com.fasterxml.jackson.dataformat.yaml.YAMLMapper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.draridex.yupay.Yupay;

/**
 * YAML 配置文件加载器。
 * <p>
 * 支持通过文件路径或 InputStream 加载 bukkit FileConfiguration。
 */
public final class ConfigLoader {
    private static final YAMLMapper yaml = new YAMLMapper(
            YAMLFactory.builder()
                    .enable(YAMLGenerator.Feature.WRITE_DOC_START_MARKER).build());
    private static final TypeReference<Map<String, Object>> mapType = new ConfigMapType();

    /**
     * 加载 YAML 配置文件。
     *
     * @param file 配置文件
     * @return 加载后的 FileConfiguration，如果文件不存在或解析失败则返回空配置
     */
    public static FileConfiguration loadConfigFile(File file) {
        // A missing file yields an empty configuration instead of an error.
        if (!file.exists()) {
            return new YamlConfiguration();
        }
        try {
            // Parsing goes through the YAMLMapper into a plain map, which is then rebuilt as
            // sections. Bukkit's own YAML loader is not used.
            Map<String, Object> data = yaml.readValue(file, mapType);
            return toYamlConfig(data);
        } catch (Exception e) {
            Yupay.getInstance().getLogger().log(java.util.logging.Level.SEVERE, "加载配置文件失败: " + file.getName(), e);
            return new YamlConfiguration();
        }
    }

    /**
     * 从 InputStream 加载 YAML 配置。
     *
     * @param stream 输入流
     * @return 加载后的 FileConfiguration，如果流为空或解析失败则返回空配置
     */
    public static FileConfiguration loadConfigStream(InputStream stream) {
        if (stream == null) {
            return new YamlConfiguration();
        }
        try {
            Map<String, Object> data = yaml.readValue(stream, mapType);
            return toYamlConfig(data);
        } catch (Exception e) {
            Yupay.getInstance().getLogger().log(java.util.logging.Level.SEVERE, "从输入流加载配置失败", e);
            return new YamlConfiguration();
        }
    }

    private static YamlConfiguration toYamlConfig(Map<String, Object> data) {
        YamlConfiguration config = new YamlConfiguration();
        // A document that parses to null, such as an empty file, gives an empty configuration.
        if (data != null) {
            copyMapInto(config, data);
        }
        return config;
    }

    @SuppressWarnings("unchecked")
    private static void copyMapInto(ConfigurationSection section, Map<String, Object> source) {
        for (Map.Entry<String, Object> entry : source.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            // Nested maps become real ConfigurationSections. Setting a raw Map instead would store
            // it as a value, and dotted paths would not reach into it.
            if (value instanceof Map) {
                ConfigurationSection subSection = section.createSection(key);
                copyMapInto(subSection, (Map<String, Object>) value);
            } else {
                // Lists and scalars are stored as they are. Maps inside lists are not turned into
                // sections.
                section.set(key, value);
            }
        }
    }

    // ==================== 通用 Map 读写 ====================

    /**
     * 读取 YAML 文件到 Map。
     *
     * @param file 文件
     * @return 数据 Map
     * @throws IOException 读取失败
     */
    public static Map<String, Object> readMapFile(File file) throws IOException {
        return yaml.readValue(file, mapType);
    }

    /**
     * 将 Map 写入 YAML 文件。
     *
     * @param file 目标文件
     * @param data 要写入的数据
     * @throws IOException 写入失败
     */
    public static void writeMapFile(File file, Map<String, Object> data) throws IOException {
        // The mapper is built with WRITE_DOC_START_MARKER, so written files begin with a document
        // start marker.
        yaml.writer().writeValue(file, data);
    }

    /**
     * 从输入流读取 YAML。
     *
     * @param stream 输入流
     * @return 数据 Map
     * @throws IOException 读取失败
     */
    public static Map<String, Object> readMapStream(InputStream stream) throws IOException {
        return yaml.readValue(stream, mapType);
    }
}
