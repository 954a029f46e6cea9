package mapkit;

import com.fasterxml.jackson.core.type.TypeReference;

import java.util.Map;

/**
 * Map 类型定义，用于配置文件读写。
 */
final class ConfigMapType extends TypeReference<Map<String, Object>> {
}
