// Stand-in for the Bukkit server API: extra data of an item stack.
package org.bukkit.inventory.meta;

public interface ItemMeta extends Cloneable {
    ItemMeta clone();
}
