/*
 * Paints a stored image onto a Bukkit map canvas pixel by pixel, and QrMapUtils installs it as a
 * new map's only renderer.
 */
package mapkit;

import java.awt.Color;
import java.awt.image.BufferedImage;

import org.bukkit.entity.Player;
import org.bukkit.map.MapCanvas;
import org.bukkit.map.MapPalette;
import org.bukkit.map.MapRenderer;
import org.bukkit.map.MapView;

/**
 * 地图渲染器 — 将预生成的 BufferedImage 渲染到 Bukkit 地图画布。
 */
final class MapImageRenderer extends MapRenderer {
    final BufferedImage image;

    MapImageRenderer(BufferedImage image) {
        this.image = image;
    }

    @Override
    public final void render(MapView map, MapCanvas canvas, Player player) {
        for (int x = 0; x < 128; x++) {
            for (int y = 0; y < 128; y++) {
                int rgb = image.getRGB(x, y);
                // new Color(rgb) ignores the alpha byte, and matchColor maps each pixel to the
                // nearest map palette colour.
                canvas.setPixel(x, y, MapPalette.matchColor(new Color(rgb)));
            }
        }
    }
}
