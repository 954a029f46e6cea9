// Stand-in for the Bukkit server API: the meta of a filled map, naming the map it shows.
package org.bukkit.inventory.meta;

public interface MapMeta extends ItemMeta {
    boolean hasMapId();
    int getMapId();
    void setMapId(int id);
}
