// Stand-in for the Bukkit server API: map colours (a small palette; index 0 is transparent).
package org.bukkit.map;

import java.awt.Color;

public final class MapPalette {
    /**
     * Far fewer colours than Bukkit's palette, so indices differ.
     */
    private static final int[] RGB = {0, 0xFFFFFF, 0x000000, 0xC0C0C0, 0x808080, 0x404040, 0xC82828, 0x28A028,
        0x283CC8, 0xE6D232, 0xE6821E, 0x3CB4C8, 0xAA3CB4, 0x785028, 0xF6ECC8};

    private MapPalette() {}

    // Nearest palette colour; a mostly transparent colour stays transparent.
    public static byte matchColor(Color c) {
        if (c.getAlpha() < 128) return 0;
        int best = 1;
        long bestDist = Long.MAX_VALUE;
        for (int i = 1; i < RGB.length; i++) {
            long dr = c.getRed() - (RGB[i] >> 16), dg = c.getGreen() - (RGB[i] >> 8 & 0xFF), db = c.getBlue() - (RGB[i] & 0xFF);
            long d = dr * dr + dg * dg + db * db;
            if (d < bestDist) { bestDist = d; best = i; }
        }
        return (byte) best;
    }

    public static Color getColor(byte index) {
        return index == 0 ? new Color(0, 0, 0, 0) : new Color(RGB[index & 0xFF]);
    }
}
