/*
 * Plays sounds given by old-style names on any server version. Each name maps to candidate Sound
 * constants, and the first one the running server accepts is used. Results are cached per
 * upper-cased name, misses included. init must run once before playSound, and playSound falls back
 * to ORB_PICKUP when a name resolves to nothing.
 */
package mapkit;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.draridex.yupay.Yupay;

/**
 * 音效播放工具类，提供跨版本兼容的{@link org.bukkit.Sound}播放功能
 * <p>
 * <ul>
 *   <li>安全的音效播放</li>
 * </ul>
 */
public final class SoundPlayer {

    /**
     * Maps an upper-cased legacy name to Sound constant names, listed in the order they are tried.
     */
    private static final Map<String, String[]> aliases = new HashMap<>();
    /**
     * Holds null for names that matched no constant, so containsKey, not a non-null value, marks a
     * name as already resolved.
     */
    private static final Map<String, Sound> soundCache = new HashMap<>();
    private static Yupay plugin;
    /**
     * Set only by init; lookups and playSound check it first.
     */
    private static boolean initialized = false;

    static {
        // String[] 按顺序尝试，优先使用新版本音效名称
        aliases.put("NOTE_PLING", new String[]{"BLOCK_NOTE_BLOCK_PLING", "NOTE_PLING"});
        aliases.put("NOTE_BASS", new String[]{"BLOCK_NOTE_BLOCK_BASS", "NOTE_BASS"});
        aliases.put("LEVEL_UP", new String[]{"ENTITY_PLAYER_LEVELUP", "LEVEL_UP"});
        aliases.put("ORB_PICKUP", new String[]{"ENTITY_EXPERIENCE_ORB_PICKUP", "ORB_PICKUP"});
        aliases.put("CLICK", new String[]{"UI_BUTTON_CLICK", "CLICK"});
        aliases.put("CHEST_OPEN", new String[]{"BLOCK_CHEST_OPEN", "CHEST_OPEN"});
        aliases.put("CHEST_CLOSE", new String[]{"BLOCK_CHEST_CLOSE", "CHEST_CLOSE"});
        aliases.put("HURT_FLESH", new String[]{"ENTITY_PLAYER_HURT", "HURT_FLESH"});
        aliases.put("ANVIL_BREAK", new String[]{"BLOCK_ANVIL_BREAK", "ANVIL_BREAK"});
        aliases.put("ANVIL_USE", new String[]{"BLOCK_ANVIL_USE", "ANVIL_USE"});
        aliases.put("FIREWORK_BLAST", new String[]{"ENTITY_FIREWORK_ROCKET_BLAST", "ENTITY_FIREWORK_BLAST", "FIREWORK_BLAST"});
        aliases.put("ITEM_PICKUP", new String[]{"ENTITY_ITEM_PICKUP", "ITEM_PICKUP"});
    }

    /**
     * 初始化音效系统
     * <p>
     * 必须在使用 {@link #playSound} 前调用
     * </p>
     *
     * @param plugin 插件实例
     */
    public static void init(Yupay plugin) {
        // A second call throws and does not replace the plugin instance.
        if (initialized) {
            throw new IllegalStateException("SoundUtils 已经初始化，请勿重复调用");
        }
        SoundPlayer.plugin = plugin;
        initialized = true;
        // When messages is null, a fixed log line is written instead of the localised one.
        if (SoundPlayer.plugin.messages != null) {
            SoundPlayer.plugin.getLogger().info(SoundPlayer.plugin.messages.getMessage("log-sound-init"));
        } else {
            SoundPlayer.plugin.getLogger().info("声音系统初始化完成（动态候选模式）");
        }
    }

    private static void checkInitialized() {
        if (!initialized) {
            throw new IllegalStateException("SoundUtils 尚未初始化，请先调用 SoundUtils.init()");
        }
    }

    private static Sound findSound(String name) {
        checkInitialized();

        // Example: "note_pling" becomes NOTE_PLING, which tries BLOCK_NOTE_BLOCK_PLING first and
        // then NOTE_PLING; a name with no alias entry is tried as itself.
        String upper = name.toUpperCase();

        if (soundCache.containsKey(upper)) {
            return soundCache.get(upper);
        }

        String[] candidates = aliases.get(upper);
        if (candidates == null) {
            candidates = new String[]{upper};
        }

        Sound result = null;
        // valueOf throws for names the server lacks, so the loop stops at the first accepted
        // candidate.
        for (String candidate : candidates) {
            try {
                result = Sound.valueOf(candidate);
                break;
            } catch (IllegalArgumentException ignored) {
            }
        }

        if (result == null) {
            plugin.getLogger().warning(plugin.messages.getMessage("log-sound-not-found", "sound", name));
        }

        // The result is cached even when null, so a missing sound logs its warning only on its
        // first lookup.
        soundCache.put(upper, result);
        return result;
    }

    /**
     * 安全播放音效给玩家
     *
     * @param player 玩家
     * @param name   音效名称（旧版风格名称如 "NOTE_PLING"）
     * @param pitch  音调
     */
    public static void playSound(Player player, String name, float pitch) {
        checkInitialized();

        // A null player is skipped, but only after the initialization check, which can still
        // throw.
        if (player == null) {
            return;
        }
        try {
            Sound sound = findSound(name);
            if (sound != null) {
                player.playSound(player.getLocation(), sound, 1.0f, pitch);
            } else {
                try {
                    // The fallback also goes through findSound, so it is cached too, and a missing
                    // fallback is skipped silently.
                    Sound fallback = findSound("ORB_PICKUP");
                    if (fallback != null) {
                        player.playSound(player.getLocation(), fallback, 1.0f, pitch);
                    }
                } catch (Exception ignored) {
                    // 连降级音效都找不到，静默跳过
                }
            }
        } catch (Exception e) {
            // Exceptions from lookup or playback inside this block are logged, not passed to the
            // caller.
            plugin.getLogger().warning(plugin.messages.getMessage("log-sound-play-failed",
                    "sound", name, "error", e.getMessage()));
        }
    }
}
