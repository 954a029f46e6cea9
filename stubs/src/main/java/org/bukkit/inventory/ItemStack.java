// Stand-in for the Bukkit server API: a stack of items with its meta.
package org.bukkit.inventory;

import java.util.Objects;
import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;
import standin.server.StandInMeta;

public class ItemStack implements Cloneable {
    private final Material type;
    private int amount;
    private short durability;
    private ItemMeta meta;

    public ItemStack(Material type, int amount) {
        this.type = Objects.requireNonNull(type);
        this.amount = amount;
    }

    public Material getType() { return type; }
    public int getAmount() { return amount; }
    public void setAmount(int amount) { this.amount = amount; }
    /**
     * Always 64 here, whatever the type; in Bukkit the value depends on the material, such as 1
     * for a sword or 16 for an ender pearl.
     */
    public int getMaxStackSize() { return 64; }
    public short getDurability() { return durability; }
    public void setDurability(short durability) { this.durability = durability; }

    // A copy; null for AIR.
    public ItemMeta getItemMeta() { return meta != null ? meta.clone() : StandInMeta.forType(type); }

    public boolean setItemMeta(ItemMeta m) {
        if (type == Material.AIR) return false;
        meta = m == null ? null : m.clone();
        return true;
    }

    // Same type, durability and meta; the amount may differ.
    public boolean isSimilar(ItemStack o) {
        return o != null && type == o.type && durability == o.durability && Objects.equals(getItemMeta(), o.getItemMeta());
    }

    @Override public boolean equals(Object o) { return o instanceof ItemStack s && amount == s.amount && isSimilar(s); }
    @Override public int hashCode() { return Objects.hash(type, amount, durability, getItemMeta()); }

    @Override
    public ItemStack clone() {
        ItemStack c = new ItemStack(type, amount);
        c.durability = durability;
        c.meta = meta == null ? null : meta.clone();
        return c;
    }

    @Override public String toString() { return "ItemStack{" + type + " x " + amount + (meta != null ? ", " + meta : "") + "}"; }
}
