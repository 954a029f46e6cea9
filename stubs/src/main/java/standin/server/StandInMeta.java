// Stand-in server: the item metas ItemStack hands out: a plain one, and a public map meta with setMapId/getMapId.
package standin.server;

import java.util.Objects;
import org.bukkit.Material;
import org.bukkit.inventory.meta.*;

public class StandInMeta implements ItemMeta {
    // A fresh meta for that item type; null for AIR.
    public static ItemMeta forType(Material type) {
        return type == Material.AIR ? null : type == Material.MAP || type == Material.FILLED_MAP ? new FilledMap() : new StandInMeta();
    }

    @Override
    public StandInMeta clone() {
        try {
            return (StandInMeta) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override public boolean equals(Object o) { return o != null && o.getClass() == getClass(); }
    @Override public int hashCode() { return 1; }

    public static final class FilledMap extends StandInMeta implements MapMeta {
        private Integer mapId;

        @Override public boolean hasMapId() { return mapId != null; }
        @Override public int getMapId() { return Objects.requireNonNull(mapId, "map has no id"); }
        @Override public void setMapId(int id) { mapId = id; }
        @Override public boolean equals(Object o) { return o instanceof FilledMap m && Objects.equals(mapId, m.mapId); }
        @Override public int hashCode() { return Objects.hashCode(mapId); }
        @Override public String toString() { return "map " + mapId; }
    }
}
