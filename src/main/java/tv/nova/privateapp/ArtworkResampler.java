/*
 * Scales a source bitmap into a rectangle of a destination bitmap with a separable 4x4 cubic
 * filter. Each output column first gets four clamped source column indices and their weights. Each
 * source row is then filtered horizontally once into alpha-weighted RGB sums, and each output row
 * blends four of those filtered rows vertically. A small access-ordered map keeps the last four
 * filtered rows, so neighbouring output rows that share source rows reuse them instead of reading
 * pixels again.
 */
package tv.nova.privateapp;

import android.graphics.Bitmap;

import java.util.LinkedHashMap;
import java.util.Map;

final class ArtworkResampler {
    /** Draw {@code source} scaled into the given rectangle of {@code destination} with alpha-weighted Catmull-Rom filtering; the output is opaque. */
    static void draw(Bitmap destination, Bitmap source, int x, int y, int width, int height) {
        int sourceWidth = source.getWidth();
        int sourceHeight = source.getHeight();
        int[] columns = new int[width * 4];
        float[] columnWeights = new float[columns.length];
        for (int column = 0; column < width; column++) {
            // Maps the output column centre back into source space. For example, a width of 100
            // from a 200-pixel source gives sx = 0.5 at column 0, so left = 0 and the taps fall on
            // source columns -1 to 2.
            float sx = ((column + 0.5f) * sourceWidth / width) - 0.5f;
            int left = (int) Math.floor(sx);
            for (int i = 0; i < 4; i++) {
                int offset = column * 4 + i;
                // A tap outside the image repeats the edge pixel, while its weight still comes
                // from the unclamped position.
                columns[offset] = Math.max(0, Math.min(sourceWidth - 1, left + i - 1));
                columnWeights[offset] = weight(sx - (left + i - 1));
            }
        }
        // With access order and eviction above four entries, this map keeps the most recently used
        // filtered rows, which is exactly the set of taps one output row needs.
        Map<Integer, float[]> rows = new LinkedHashMap<Integer, float[]>(8, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<Integer, float[]> eldest) {
                return size() > 4;
            }
        };
        int[] sourceRow = new int[sourceWidth];
        int[] output = new int[width];
        float[][] neighboring = new float[4][];
        float[] verticalWeights = new float[4];
        for (int row = 0; row < height; row++) {
            // Uses the same centre mapping as the columns, applied vertically.
            float sy = ((row + 0.5f) * sourceHeight / height) - 0.5f;
            int top = (int) Math.floor(sy);
            for (int i = 0; i < 4; i++) {
                int index = top + i - 1;
                int loadedRow = Math.max(0, Math.min(sourceHeight - 1, index));
                verticalWeights[i] = weight(sy - index);
                float[] horizontalRow = rows.get(loadedRow);
                if (horizontalRow == null) {
                    // Three floats per output column hold the red, green and blue sums.
                    horizontalRow = new float[width * 3];
                    source.getPixels(sourceRow, 0, sourceWidth, 0, loadedRow, sourceWidth, 1);
                    for (int column = 0; column < width; column++) {
                        float red = 0;
                        float green = 0;
                        float blue = 0;
                        for (int sample = 0; sample < 4; sample++) {
                            int offset = column * 4 + sample;
                            int color = sourceRow[columns[offset]];
                            // Scaling by source alpha makes fully transparent pixels contribute
                            // nothing. The weights are not renormalised, so colour near
                            // transparent areas fades toward black.
                            float weight = columnWeights[offset] * ((color >>> 24) / 255f);
                            red += weight * ((color >> 16) & 0xff);
                            green += weight * ((color >> 8) & 0xff);
                            blue += weight * (color & 0xff);
                        }
                        int target = column * 3;
                        horizontalRow[target] = red;
                        horizontalRow[target + 1] = green;
                        horizontalRow[target + 2] = blue;
                    }
                    rows.put(loadedRow, horizontalRow);
                }
                neighboring[i] = horizontalRow;
            }
            for (int column = 0; column < width; column++) {
                float red = 0;
                float green = 0;
                float blue = 0;
                int target = column * 3;
                for (int sample = 0; sample < 4; sample++) {
                    float weight = verticalWeights[sample];
                    float[] values = neighboring[sample];
                    red += weight * values[target];
                    green += weight * values[target + 1];
                    blue += weight * values[target + 2];
                }
                // The kernel has negative lobes, so the sums can overshoot 0..255 and must be
                // clamped.
                output[column] = 0xff000000 | channel(red) << 16 | channel(green) << 8 | channel(blue);
            }
            destination.setPixels(output, 0, width, x, y + row, width, 1);
        }
    }

    /**
     * Cubic kernel that is zero from distance 2 onward. For example, weight(0) = 1, weight(1) = 0,
     * weight(0.5) = 0.5625 and weight(1.5) = -0.0625, so the four taps at offset 0.5 sum to 1.
     */
    static float weight(float distance) {
        float x = Math.abs(distance);
        return x < 1f ? 1 + x * x * (1.5f * x - 2.5f)
                : x < 2f ? 2 + x * (-0.5f * x * x + 2.5f * x - 4) : 0;
    }

    /**
     * Rounds to the nearest integer, then clamps to 0..255.
     */
    static int channel(float value) {
        return Math.max(0, Math.min(255, Math.round(value)));
    }
}
