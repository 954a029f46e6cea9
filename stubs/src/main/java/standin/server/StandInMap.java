// Stand-in server: a map view; rendering runs its renderers on a 128x128 canvas and turns the palette into an image.
package standin.server;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.bukkit.entity.Player;
import org.bukkit.map.*;

public final class StandInMap implements MapView {
    private final int id;
    private final List<MapRenderer> renderers = new CopyOnWriteArrayList<>();
    volatile boolean tracking = true;

    StandInMap(int id) { this.id = id; }

    @Override public int getId() { return id; }
    @Override public List<MapRenderer> getRenderers() { return List.copyOf(renderers); }
    @Override public void addRenderer(MapRenderer r) { renderers.add(r); }
    @Override public boolean removeRenderer(MapRenderer r) { return renderers.remove(r); }
    @Override public void setTrackingPosition(boolean tracking) { this.tracking = tracking; }

    // The map as that player (may be null) sees it; transparent pixels are white.
    public BufferedImage render(Player player) {
        byte[] px = new byte[128 * 128];
        MapCanvas canvas = new MapCanvas() {
            @Override public void setPixel(int x, int y, byte c) { if (x >= 0 && y >= 0 && x < 128 && y < 128) px[y * 128 + x] = c; }
            @Override public byte getPixel(int x, int y) { return px[y * 128 + x]; }
        };
        for (MapRenderer r : renderers) r.render(this, canvas, player);
        BufferedImage image = new BufferedImage(128, 128, BufferedImage.TYPE_INT_RGB);
        for (int i = 0; i < px.length; i++) image.setRGB(i % 128, i / 128, (px[i] == 0 ? Color.WHITE : MapPalette.getColor(px[i])).getRGB());
        return image;
    }
}
