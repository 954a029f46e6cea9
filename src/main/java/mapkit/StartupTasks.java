/*
 * Logs one line when constructed: the plugin name, " v", the version, then the authors joined by
 * ", ", all read from the plugin description.
 */
package mapkit;

import org.bukkit.plugin.PluginDescriptionFile;
import org.draridex.yupay.Yupay;

/**
 * 启动任务：配置与消息加载完成后记录插件信息（名称、版本、作者均取自 plugin.yml）。
 */
public final class StartupTasks {

    public StartupTasks(Yupay plugin) {
        PluginDescriptionFile description = plugin.getDescription();
        plugin.getLogger().info(description.getName() + " v" + description.getVersion()
                + " 作者: " + String.join(", ", description.getAuthors()));
    }
}
