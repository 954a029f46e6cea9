// Stand-in for the Bukkit server API: a player's inventory with a held slot.
package org.bukkit.inventory;

public interface PlayerInventory extends Inventory {
    int getHeldItemSlot();
}
