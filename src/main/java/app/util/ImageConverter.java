package app.util;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.Image;

import java.io.ByteArrayOutputStream;

public final class ImageConverter {

    private ImageConverter() {
    }

    /**
     * A YUV_420_888 image to JPEG bytes. The pixels are converted here (BT.601) and encoded through
     * Bitmap: YuvImage's JPEG encoder is native code that the JVM host (Robolectric) lacks, where
     * it writes nothing.
     */
    public static byte[] toJpegBytes(Image image) {
        int width = image.getWidth();
        int height = image.getHeight();
        Image.Plane[] planes = image.getPlanes();
        int[] argb = new int[width * height];
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int y = sample(planes[0], row, col);
                int u = sample(planes[1], row / 2, col / 2) - 128;
                int v = sample(planes[2], row / 2, col / 2) - 128;
                argb[row * width + col] = Color.rgb(clamp(y + 1.402f * v), clamp(y - 0.344f * u - 0.714f * v), clamp(y + 1.772f * u));
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
        bitmap.recycle();
        return out.toByteArray();
    }

    private static int sample(Image.Plane plane, int row, int col) {
        return plane.getBuffer().get(row * plane.getRowStride() + col * plane.getPixelStride()) & 0xff;
    }

    private static int clamp(float value) {
        return Math.max(0, Math.min(255, Math.round(value)));
    }
}
