/*
 * Looks up chat messages by key, first in a user message file and then in the messages.yml bundled
 * with the plugin, fills {placeholder} tokens from key/value argument pairs, translates & colour
 * codes and sends the result to a command sender. It also builds text components with click and
 * hover actions, sent interactively to players or as plain text to the console.
 */
package mapkit;

import java.io.File;
import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.draridex.yupay.Yupay;

public class MessageManager {
    private final Yupay plugin;
    private final FileConfiguration config;
    /**
     * Bundled messages, consulted when a key is absent from the user file.
     */
    private final FileConfiguration defaults;

    public MessageManager(Yupay plugin, File file) {
        this.plugin = plugin;
        this.config = ConfigLoader.loadConfigFile(file);
        // 加载JAR内的默认消息
        this.defaults = loadDefaults("messages.yml");
    }

    private FileConfiguration loadDefaults(String name) {
        InputStream is = plugin.getResource(name);
        // A missing bundled resource is only warned about; the empty configuration makes every
        // fallback lookup miss.
        if (is == null) {
            plugin.getLogger().warning("未找到资源文件: " + name);
            return new YamlConfiguration();
        }
        try {
            return ConfigLoader.loadConfigStream(is);
        } finally {
            // The stream is closed after parsing, and a failure to close is ignored.
            try {
                is.close();
            } catch (Exception ignore) {
            }
        }
    }

    /**
     * 获取带占位符替换的消息
     *
     * @param key  消息键
     * @param args 占位符键值对 例：getMessage("key", "name", "张三", "age", 18);
     * @return 处理后的消息 (&颜色代码)
     */
    public final String getMessage(String key, Object... args) {
        String message = config.getString(key);
        // The bundled default is used only when the user value is null; an empty string from
        // either source gives the red missing-message text instead of a blank line.
        if (message == null) message = defaults.getString(key);
        if (message == null || message.isEmpty()) return "&c消息缺失: " + key;

        // Each {name} token takes the value following the matching name in args; with "Age:
        // {age}{x}" and args "age", 18 the result is "Age: 18", as unmatched {x} becomes empty. An
        // odd trailing argument is ignored.
        Matcher m = Pattern.compile("\\{([^}]+)\\}").matcher(message);
        StringBuffer sb = new StringBuffer();

        while (m.find()) {
            String ph = m.group(1);
            String rep = "";
            for (int i = 0; i < args.length; i += 2)
                if (i + 1 < args.length && ph.equals(String.valueOf(args[i]))) {
                    rep = String.valueOf(args[i + 1]);
                    break;
                }
            // quoteReplacement keeps $ and \ in values literal instead of reading them as group
            // references.
            m.appendReplacement(sb, Matcher.quoteReplacement(rep));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    public final void sendPrefixed(CommandSender sender, String key, Object... args) {
        // The prefix also goes through getMessage, so a missing prefix key shows its own
        // missing-message text before the message.
        String prefix = getMessage("prefix");
        String msg = getMessage(key, args);
        sender.sendMessage(colorize(prefix + msg));
    }

    public final void send(CommandSender sender, String key, Object... args) {
        String msg = getMessage(key, args);
        sender.sendMessage(colorize(msg));
    }

    /**
     * 智能发送组件消息：
     *
     * @param component 原生交互消息组件
     */
    public static void sendComponent(CommandSender sender, TextComponent component) {
        if (sender instanceof Player) {
            ((Player) sender).spigot().sendMessage(component);
        } else {
            // 控制台降级为纯文本（自动剥离交互和颜色）
            sender.sendMessage(component.toLegacyText());
        }
    }

    /**
     * 获取纯文本 (去颜色)
     */
    public final String getPlainMessage(String key, Object... args) {
        // Only lowercase & codes are stripped: "&aHi" becomes "Hi", but "&AHi" is left unchanged.
        return getMessage(key, args).replaceAll("&[0-9a-fk-or]", "");
    }

    /**
     * 颜色代码转换
     */
    private static String colorize(String text) {
        // Null or empty input yields an empty string, so callers may pass optional text.
        if (text == null || text.isEmpty()) return "";
        return ChatColor.translateAlternateColorCodes('&', text);
    }

    /**
     * 快速生成可点击的文本组件
     *
     * @param text      显示文本
     * @param hoverText 悬浮提示，传null则不显示
     * @param url       点击跳转的 URL，传null则不可点击
     * @return 构建完成的 TextComponent 消息组件
     */
    public static TextComponent buildClickableText(String text, String hoverText, String url) {
        // The text is coloured before building; a null or empty url or hoverText leaves that
        // action off.
        TextComponent component = new TextComponent(colorize(text));
        if (url != null && !url.isEmpty()) {
            component.setClickEvent(new ClickEvent(ClickEvent.Action.OPEN_URL, url));
        }
        if (hoverText != null && !hoverText.isEmpty()) {
            component.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, new TextComponent[]{new TextComponent(colorize(hoverText))}));
        }
        return component;
    }
}
