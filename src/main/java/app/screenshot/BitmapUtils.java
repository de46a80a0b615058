/*
 * Bitmap helpers for building long screenshots. copyBitmap makes a new bitmap by encoding the
 * source as PNG and decoding the bytes back. captureView grabs a view's drawing cache and crops
 * its sides. stitchBitmaps draws a list of equally tall slices top to bottom onto one canvas,
 * using only part of the last slice.
 */
package app.screenshot;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;

import androidx.annotation.NonNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;

public final class BitmapUtils {

    public static final Bitmap copyBitmap(@NonNull Bitmap bitmap) {
        if (bitmap == null) return null;

        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument has no effect and the decoded copy keeps the
        // source pixels.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
        ByteArrayInputStream inputStream = new ByteArrayInputStream(outputStream.toByteArray());
        Bitmap copy = BitmapFactory.decodeStream(inputStream);

        try {
            outputStream.close();
            inputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return copy;
    }

    // Captures the view's drawing cache, trimming 18px from the left and right edges
    public static final Bitmap captureView(@NonNull View view) {
        Bitmap bitmap = null;
        if(view != null) {
            view.setDrawingCacheEnabled(true);
            bitmap = view.getDrawingCache();
            // The cache must be at least 37 pixels wide, since a width of width - 36 at or below
            // zero makes createBitmap throw.
            bitmap = Bitmap.createBitmap(bitmap, 18, 0, bitmap.getWidth() - 36, bitmap.getHeight());
            view.setDrawingCacheEnabled(false);
        }
        return bitmap;
    }

    public static final Bitmap stitchBitmaps(@NonNull List<Bitmap> images, int totalHeight, int remainderHeight) {
        if(images.size() <= 0) {
            return null;
        } else {
            // The output takes the first slice's width and uses RGB_565, so any alpha channel is
            // dropped.
            Bitmap result = Bitmap.createBitmap(images.get(0).getWidth(), totalHeight, Bitmap.Config.RGB_565);
            Canvas canvas = new Canvas(result);
            Paint paint = new Paint();
            int count = images.size();

            for(int i = 0; i < count; ++i) {
                Bitmap image = images.get(i);
                // Each slice's top is its own height times its index, so every slice must be as
                // tall as the others for the pieces to line up.
                float top = (float) (image.getHeight() * i);
                Rect src;
                RectF dst;
                // Example: three 800px slices with remainderHeight 300 put the last slice's bottom
                // 300 rows at y 1600 to 1900, so totalHeight should be 1900.
                if(i == count - 1 && remainderHeight > 0) {
                    // Last piece only contributes its bottom remainderHeight pixels
                    src = new Rect(0, image.getHeight() - remainderHeight,
                            image.getWidth(), image.getHeight());
                    dst = new RectF(0.0F, top, image.getWidth(), top + (float) remainderHeight);
                } else {
                    src = new Rect(0, 0, image.getWidth(), image.getHeight());
                    dst = new RectF(0.0F, top, image.getWidth(), top + (float) image.getHeight());
                }

                canvas.drawBitmap(image, src, dst, paint);
            }

            return result;
        }
    }


}
