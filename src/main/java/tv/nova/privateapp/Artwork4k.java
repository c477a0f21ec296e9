/*
 * Sizes decoded artwork for 4K output. decodeFit reads the image bounds, picks a power-of-two
 * sample size from the screen size and free heap, and decodes. fit then draws the result centred
 * on a black canvas sized so its longer edge is 3840 pixels. upscale instead enlarges an image
 * within a 3840×2160 box while keeping its own aspect. Both return the input unchanged when no
 * resize is needed, heap is short or allocation fails, and both hold the class lock.
 */
package tv.nova.privateapp;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.DisplayMetrics;

/** Upscales decoded artwork only as much as is needed to fill a 4K display. */
final class Artwork4k {
    /**
     * Only ever enlarges. 1920×1080 gives scale 2 and 3840×2160, while a square 1000×1000 counts
     * as landscape and gives min(3.84, 2.16), so 2160×2160.
     */
    static int[] size(int width, int height) {
        if (width < 1 || height < 1) return null;
        int longEdge = width >= height ? 3840 : 2160;
        int shortEdge = width >= height ? 2160 : 3840;
        double scale = Math.min(longEdge / (double) width, shortEdge / (double) height);
        return scale <= 1d ? new int[]{width, height}
                : new int[]{Math.max(1, (int) Math.round(width * scale)),
                Math.max(1, (int) Math.round(height * scale))};
    }

    /**
     * Scales the display up or down so its longer edge becomes 3840, e.g. 1280×720 becomes
     * 3840×2160; missing metrics fall back to 3840×2160.
     */
    static int[] screenSize(int width, int height) {
        if (width < 1 || height < 1) return new int[]{3840, 2160};
        double scale = 3840.0 / Math.max(width, height);
        return new int[]{Math.max(1, (int) Math.round(width * scale)),
                Math.max(1, (int) Math.round(height * scale))};
    }

    static int sampleSize(int sourceWidth, int sourceHeight, int metricWidth,
            int metricHeight, long heapBytes) {
        int[] screen = screenSize(metricWidth, metricHeight);
        long screenBytes = (long) screen[0] * screen[1] * 4L;
        // The byte budget is at least one 3840×2160 ARGB frame (33,177,600 bytes), and at most 96
        // MiB when the heap leaves room for that frame plus 16 MiB.
        long target = Math.max(screenBytes, Math.min(96L << 20, heapBytes - screenBytes - (16L << 20)));
        int sample = 1;
        // Doubles the sample until each side is at most 8192 and the decoded ARGB size fits the
        // budget. For example, 12000×8000 with a 96 MiB budget stops at 2 (6000×4000, 96,000,000
        // bytes).
        while (sourceWidth / sample > 8192
                || sourceHeight / sample > 8192
                || (long) (sourceWidth / sample) * (sourceHeight / sample)
                * 4L > target)
            sample *= 2;
        return sample;
    }

    static Bitmap decodeFit(byte[] bytes, DisplayMetrics metrics) {
        if (bytes == null || bytes.length == 0) return null;
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        // The bounds-only pass allocates no pixels; unreadable data leaves the size below 1 and
        // yields null.
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
        if (bounds.outWidth < 1 || bounds.outHeight < 1) return null;
        Runtime runtime = Runtime.getRuntime();
        long available = runtime.maxMemory() - (runtime.totalMemory()
                - runtime.freeMemory());
        bounds.inSampleSize = sampleSize(bounds.outWidth, bounds.outHeight,
                metrics.widthPixels, metrics.heightPixels, available);
        bounds.inJustDecodeBounds = false;
        return fit(BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds),
                metrics.widthPixels, metrics.heightPixels);
    }

    static synchronized Bitmap fit(Bitmap source, int metricWidth, int metricHeight) {
        if (source == null) return null;
        int[] target = screenSize(metricWidth, metricHeight);
        if (source.getWidth() == target[0] && source.getHeight() == target[1]) return source;
        long pixels = (long) target[0] * target[1];
        Runtime runtime = Runtime.getRuntime();
        long available = runtime.maxMemory()
                - (runtime.totalMemory() - runtime.freeMemory());
        // Needs free heap of twice the target's ARGB size plus 16 MiB; otherwise the source is
        // returned unresized.
        if (available < pixels * 8L + (16L << 20)) return source;
        try {
            Bitmap normalised = Bitmap.createBitmap(target[0], target[1],
                    Bitmap.Config.ARGB_8888);
            normalised.setHasAlpha(false);
            new Canvas(normalised).drawColor(Color.BLACK);
            float scale = Math.min(target[0] / (float) source.getWidth(),
                    target[1] / (float) source.getHeight());
            Matrix matrix = new Matrix();
            matrix.setScale(scale, scale);
            matrix.postTranslate((target[0] - source.getWidth() * scale) / 2f,
                    (target[1] - source.getHeight() * scale) / 2f);
            // Enlargement goes to ArtworkResampler over a centred rectangle clamped to the target;
            // the matrix path handles only equal or smaller scales, with bitmap filtering.
            if (scale > 1f) {
                int width = Math.min(target[0], Math.round(source.getWidth() * scale));
                int height = Math.min(target[1], Math.round(source.getHeight() * scale));
                int left = (target[0] - width) / 2;
                int top = (target[1] - height) / 2;
                ArtworkResampler.draw(normalised, source, left, top, width, height);
                return normalised;
            }
            new Canvas(normalised).drawBitmap(source, matrix,
                    new Paint(Paint.FILTER_BITMAP_FLAG));
            return normalised;
        } catch (OutOfMemoryError ignored) {
            return source;
        }
    }

    static synchronized Bitmap upscale(Bitmap source) {
        if (source == null) return null;
        // Uses size(), so the result keeps the source's aspect and can fall short of the box on
        // one axis.
        int[] target = size(source.getWidth(), source.getHeight());
        if (target[0] == source.getWidth() && target[1] == source.getHeight())
            return source;
        long pixels = (long) target[0] * target[1];
        Runtime runtime = Runtime.getRuntime();
        long available = runtime.maxMemory() - (runtime.totalMemory() - runtime.freeMemory());
        if (available < pixels * 8L + (16L << 20)) return source;
        try {
            return Bitmap.createScaledBitmap(source, target[0], target[1], true);
        } catch (OutOfMemoryError ignored) {
            return source;
        }
    }
}
