// Stand-in for the Bukkit server API: the 128x128 palette pixels of a map.
package org.bukkit.map;

public interface MapCanvas {
    void setPixel(int x, int y, byte color);
    byte getPixel(int x, int y);
}
