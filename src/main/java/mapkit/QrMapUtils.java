/*
 * Turns a string into a QR code through ZXing, either as lines of text drawn with a fill character
 * or as a Bukkit map. For a map, createMapId renders the content into a 128 by 128 image with
 * createQrImage and puts a MapImageRenderer on a new map view. The caller then passes the returned
 * ID to createMapItem to get an item that shows it. Encoding failures are logged through the
 * plugin's messages and do not throw.
 */
package mapkit;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.HashMap;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.map.MapRenderer;
import org.bukkit.map.MapView;
import org.draridex.yupay.Yupay;

/**
 * 二维码地图生成工具 — 将文本/链接编码为 Minecraft 地图图像。
 *
 * <p>实现原理：
 * <ol>
 *   <li>使用 ZXing 生成二维码的 {@link com.google.zxing.common.BitMatrix}</li>
 *   <li>将位矩阵转为 128x128 的 {@link BufferedImage}</li>
 *   <li>通过自定义 {@link MapRenderer} 将 AWT 图像渲染到 Bukkit 地图画布</li>
 * </ol>
 *
 * <p>兼容性：
 * <ul>
 *   <li>通过反射兼容地图数据 ID 的方式（可用时通过反射调用 {@code setMapId}，1.8-1.12 使用 durability）</li>
 * </ul>
 */
public final class QrMapUtils {

    // ========== 文字模式 ==========

    /**
     * 用指定字符生成二维码的文字图像。
     * <p>纠错等级设为 L。
     *
     * @param content      要编码的文本内容
     * @param size         二维码编码尺寸
     * @param fill         视觉填充字符（如 █ ▓ ▒ 等）
     * @return 二维码文字，生成失败时返回提示文本
     */
    public static String toText(String content, int size, String fill) {
        // Error correction L gives the fewest modules for a given text, and a margin of 1 keeps a
        // one-module quiet zone around the code.
        QRCodeWriter writer = new QRCodeWriter();
        Map<EncodeHintType, Object> hints = new HashMap<>();
        hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.L);
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        hints.put(EncodeHintType.MARGIN, 1);

        try {
            // Width and height are read back from the matrix, because ZXing's output size need not
            // equal size.
            BitMatrix matrix = writer.encode(content, BarcodeFormat.QR_CODE, size, size, hints);

            StringBuilder sb = new StringBuilder();
            int w = matrix.getWidth();
            int h = matrix.getHeight();

            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    // Each set module becomes the fill string and each clear one becomes a single
                    // space, so a one-character fill gives every row the same length.
                    sb.append(matrix.get(x, y) ? fill : ' ');
                }
                sb.append('\n');
            }
            return sb.toString();

        } catch (WriterException e) {
            Yupay.getInstance().getLogger().warning(
                    Yupay.getInstance().messages.getMessage("log-qr-generate-failed", "error", e.getMessage()));
            // This notice is returned in place of the grid, so callers always get a string to
            // show.
            return "二维码生成失败，请稍后重试或使用链接模式。";
        }
    }

    // ========== 地图渲染 ==========

    /**
     * 生成二维码并返回地图 ID。
     * <p>将二维码图像渲染到新建的 Bukkit 地图，返回地图数据 ID。
     * 调用者负责通过 {@link #createMapItem(int)} 将 ID 包装为物品并分发给玩家。
     *
     * @param content 要编码的文本内容
     * @return 地图数据 ID
     */
    public static int createMapId(String content) {
        // MapImageRenderer reads exactly 128 by 128 pixels, so an image of any other size is
        // scaled to that first.
        BufferedImage qrImage = createQrImage(content);
        if (qrImage.getWidth() != 128 || qrImage.getHeight() != 128) {
            BufferedImage resized = new BufferedImage(128, 128, BufferedImage.TYPE_INT_RGB);
            Graphics2D g2d = resized.createGraphics();
            g2d.drawImage(qrImage, 0, 0, 128, 128, null);
            g2d.dispose();
            qrImage = resized;
        }

        // 禁用地图追踪位置
        MapView mapView = Bukkit.createMap(Bukkit.getWorlds().get(0));
        // Position tracking is turned off by reflection, so the code still runs where the method
        // is absent; any failure here is ignored.
        try {
            java.lang.reflect.Method m = mapView.getClass().getMethod("setTrackingPosition", boolean.class);
            m.invoke(mapView, false);
        } catch (Exception e) { /* 部分版本无此方法 */ }
        // 清除默认渲染器，只保留我们的二维码渲染器
        for (MapRenderer r : mapView.getRenderers()) {
            // Removing the existing renderers leaves the QR image as the only thing drawn on the
            // map.
            mapView.removeRenderer(r);
        }
        mapView.addRenderer(new MapImageRenderer(qrImage));

        return mapView.getId();
    }

    /**
     * 构造包含地图 ID 的地图物品。
     *
     * @return 地图物品，无法设置地图 ID 时返回 null
     */
    public static ItemStack createMapItem(int mapId) {
        Material mapMaterial;
        try {
            // FILLED_MAP is looked up by name, so servers without it fall back to MAP instead of
            // failing.
            mapMaterial = Material.valueOf("FILLED_MAP");
        } catch (IllegalArgumentException e) {
            mapMaterial = Material.MAP;
        }

        // 先尝试通过 setMapId 设置地图 ID
        ItemStack mapItem = new ItemStack(mapMaterial, 1);
        try {
            ItemMeta mapMeta = mapItem.getItemMeta();
            // A null meta skips straight to the durability path below.
            if (mapMeta != null) {
                // 通过反射调用 setMapId
                java.lang.reflect.Method setMapIdMethod = mapMeta.getClass().getMethod("setMapId", int.class);
                setMapIdMethod.setAccessible(true);
                setMapIdMethod.invoke(mapMeta, mapId);
                // The changed meta has to be set back on the item for the ID to take effect.
                mapItem.setItemMeta(mapMeta);
                return mapItem;
            }
        } catch (NoSuchMethodException ignored) {
            // 无 setMapId 方法，继续尝试旧版本方式
        } catch (Exception e) {
            // Other reflection failures are logged, and the durability path is still tried
            // afterwards.
            Yupay.getInstance().getLogger().warning(
                    Yupay.getInstance().messages.getMessage("log-qr-map-create-failed", "id", String.valueOf(mapId)));
        }

        // 旧版本：可以使用 durability 设为地图ID
        String pkg = Bukkit.getServer().getClass().getPackage().getName();
        // Legacy servers are recognised by the version tag in the server implementation's package
        // name, for example a package containing v1_12.
        boolean isLegacy = pkg.contains("v1_8") || pkg.contains("v1_9")
                || pkg.contains("v1_10") || pkg.contains("v1_11")
                || pkg.contains("v1_12");
        if (isLegacy) {
            // The short cast keeps only the low 16 bits, so an ID such as 40000 is stored as
            // -25536.
            mapItem.setDurability((short) mapId);
            return mapItem;
        }

        Yupay.getInstance().getLogger().warning(
                Yupay.getInstance().messages.getMessage("log-qr-map-create-failed", "id", String.valueOf(mapId)));
        // Callers must handle null, because neither setMapId nor durability could carry the ID.
        return null;
    }

    /**
     * 生成 128x128 的二维码图像。
     * <p>纠错等级设为 L；生成失败时返回未绘制内容的图像。
     */
    private static BufferedImage createQrImage(String content) {
        QRCodeWriter writer = new QRCodeWriter();
        Map<EncodeHintType, Object> hints = new HashMap<>();
        hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.L);
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        hints.put(EncodeHintType.MARGIN, 1);

        try {
            // Requesting 128 by 128 lets ZXing scale the modules to fill the map, with black for
            // set modules and white for clear ones.
            BitMatrix matrix = writer.encode(content, BarcodeFormat.QR_CODE, 128, 128, hints);

            BufferedImage image = new BufferedImage(128, 128, BufferedImage.TYPE_INT_RGB);
            for (int y = 0; y < 128; y++) {
                for (int x = 0; x < 128; x++) {
                    image.setRGB(x, y, matrix.get(x, y) ? 0x000000 : 0xFFFFFF);
                }
            }
            return image;
        } catch (WriterException e) {
            Yupay.getInstance().getLogger().warning(
                    Yupay.getInstance().messages.getMessage("log-qr-generate-failed", "error", e.getMessage()));
            // New TYPE_INT_RGB pixels start at zero, so on failure the map shows solid black
            // instead of a code.
            return new BufferedImage(128, 128, BufferedImage.TYPE_INT_RGB);
        }
    }
}
