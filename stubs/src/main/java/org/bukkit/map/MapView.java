// Stand-in for the Bukkit server API: a map (an id and the renderers that draw it).
package org.bukkit.map;

import java.util.List;

public interface MapView {
    int getId();
    List<MapRenderer> getRenderers();
    void addRenderer(MapRenderer renderer);
    boolean removeRenderer(MapRenderer renderer);
    void setTrackingPosition(boolean tracking);
}
