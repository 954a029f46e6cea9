// Stand-in for the Bukkit server API: an online player.
package org.bukkit.entity;

import net.md_5.bungee.api.chat.BaseComponent;
import org.bukkit.*;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.map.MapView;

public interface Player extends CommandSender, OfflinePlayer {
    String getName();
    Spigot spigot();
    Location getLocation();
    void playSound(Location location, Sound sound, float volume, float pitch);
    PlayerInventory getInventory();
    void updateInventory();
    void sendMap(MapView map);

    // Chat components; the server's player overrides this.
    class Spigot {
        public void sendMessage(BaseComponent... components) { throw new UnsupportedOperationException(); }
    }
}
