// Stand-in for the app's catalog web API (not the real service): the JPEG frames and PNG weather icons
// it serves, drawn from the camera's data (colour from the id, city name as text when fonts work headless).
package catalogstub;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import javax.imageio.ImageIO;

final class Images {
    static {
        if (System.getProperty("java.awt.headless") == null) System.setProperty("java.awt.headless", "true");
        ImageIO.setUseCache(false);
    }

    private static volatile boolean fonts = true;

    private Images() {
    }

    static String utcTime() {
        return LocalTime.now(ZoneOffset.UTC).format(DateTimeFormatter.ofPattern("HH:mm:ss"));
    }

    /** A 320x240 JPEG: background from the camera id, darkened by brightness, a bar that moves with tick (< 0: none), text lines. */
    static byte[] frame(int id, String title, String line, int tick, float brightness) {
        BufferedImage img = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.getHSBColor((id * 0.618034f) % 1f, 0.55f, 0.9f * brightness));
        g.fillRect(0, 0, 320, 240);
        g.setColor(Color.getHSBColor((id * 0.618034f + 0.5f) % 1f, 0.6f, 0.8f * brightness));
        g.fillRect(0, 170, 320, 70); // "ground"
        if (tick >= 0) {
            g.setColor(Color.WHITE);
            g.fillRect(tick * 8 % 300, 150, 20, 20);
        }
        text(g, Color.WHITE, 18, 12, 30, title);
        text(g, Color.WHITE, 14, 12, 226, line);
        g.dispose();
        return encode(img, "jpg");
    }

    /** A 48x48 PNG icon: a disc whose colour comes from the icon type. */
    static byte[] icon(String type) {
        BufferedImage img = new BufferedImage(48, 48, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.getHSBColor((type.hashCode() & 0xffff) / 65536f, 0.7f, 0.95f));
        g.fillOval(4, 4, 40, 40);
        g.dispose();
        return encode(img, "png");
    }

    private static void text(Graphics2D g, Color c, int size, int x, int y, String s) {
        if (!fonts || s == null || s.isEmpty()) return;
        try {
            g.setColor(c);
            g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, size));
            g.drawString(s, x, y);
        } catch (Throwable noFonts) {
            fonts = false; // headless JVM without fonts: colour only
        }
    }

    private static byte[] encode(BufferedImage img, String format) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, format, out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
