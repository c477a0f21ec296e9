package tv.nova.privateapp;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;

/**
 * Every caller receives the same cached bitmap, so none may modify or recycle it.
 */
final class BrandArtwork {
    private static Bitmap cached;

    /** Return logo artwork with its backdrop and edges masked out, cached after the first call. */
    static synchronized Bitmap bitmap(Context context) {
        if (cached != null) {
            return cached;
        }
        Bitmap source = BitmapFactory.decodeResource(context.getResources(), R.drawable.nova_monogram);
        Bitmap transparent = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(transparent);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

        // Derive alpha from the red/blue difference of the source, then
        // intersect it with the source's own alpha.
        paint.setColorFilter(new ColorMatrixColorFilter(new ColorMatrix(new float[] {
                1, 0, 0, 0, 0,
                0, 1, 0, 0, 0,
                0, 0, 1, 0, 0,
                4, 0, -4, 0, -25.5f
        })));
        // Alpha becomes 4(R - B) - 25.5, clamped. R - B of 6 or less gives 0, R - B = 20 gives
        // 54.5, and R - B of 71 or more is fully opaque.
        canvas.drawBitmap(source, 0, 0, paint);
        paint.setColorFilter(null);
        // DST_IN keeps what is already drawn, scaled by the alpha of what is drawn next. Colour of
        // the later draws does not matter.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        canvas.drawBitmap(source, 0, 0, paint);

        // Still in DST_IN mode: fade out the left/right and top/bottom edges
        // with gradient masks while leaving the centre untouched.
        float width = transparent.getWidth();
        float height = transparent.getHeight();
        // Black stands for full alpha here: the outer 10% on the left and right fade to zero.
        paint.setShader(new LinearGradient(0, 0, width, 0, new int[] {
                Color.TRANSPARENT, Color.BLACK, Color.BLACK, Color.TRANSPARENT
        }, new float[] {0, .10f, .90f, 1}, Shader.TileMode.CLAMP));
        canvas.drawRect(0, 0, width, height, paint);

        // The top and bottom 12% fade out the same way. The two masks multiply in the corners.
        paint.setShader(new LinearGradient(0, 0, 0, height, new int[] {
                Color.TRANSPARENT, Color.BLACK, Color.BLACK, Color.TRANSPARENT
        }, new float[] {0, .12f, .88f, 1}, Shader.TileMode.CLAMP));
        canvas.drawRect(0, 0, width, height, paint);
        // The cache is set only after all masking, so no caller sees a half-processed bitmap.
        cached = transparent;
        return cached;
    }

    /** A new drawable wrapping the cached artwork. */
    static BitmapDrawable drawable(Context context) {
        // Each drawable wraps the shared cached bitmap.
        return new BitmapDrawable(context.getResources(), bitmap(context));
    }
}
