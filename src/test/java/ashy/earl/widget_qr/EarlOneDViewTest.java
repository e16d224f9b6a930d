/*
 * Renders EarlOneDView into a bitmap using native graphics and checks the one-dimensional code by
 * scanning one row of pixels. The checks are: white quiet zones at both ends, only pure black or
 * white pixels, and more than 20 colour changes, which shows bars were drawn.
 */
package ashy.earl.widget_qr;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EarlOneDViewTest {
    @Test
    public void drawsTheBarsOfItsContent() {
        EarlOneDView view = new EarlOneDView(RuntimeEnvironment.getApplication());
        view.setForegroundColor(Color.BLACK);
        view.setBackgroundColor(Color.WHITE);
        view.setLineSize(2);
        view.setEncodeContent("SCREEN-42");
        // AT_MOST 1000 lets the view pick its width from the content and the line size, while the
        // height is fixed at 40.
        view.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(40, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, view.getMeasuredWidth(), 40);
        Bitmap bitmap = Bitmap.createBitmap(view.getMeasuredWidth(), 40, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));

        // two pixels per module, white quiet zones at both ends, black bars between
        assertEquals(0, view.getMeasuredWidth() % 2);
        assertEquals(Color.WHITE, bitmap.getPixel(0, 20));
        assertEquals(Color.WHITE, bitmap.getPixel(bitmap.getWidth() - 1, 20));
        int changes = 0;
        // Row 20 is the middle of the 40 px height, and x starts at 1 so each pixel can be
        // compared with the one before it.
        for (int x = 1; x < bitmap.getWidth(); x++) {
            int pixel = bitmap.getPixel(x, 20);
            // A grey or blended pixel fails here, so bars must fall on whole pixels.
            assertEquals(true, pixel == Color.BLACK || pixel == Color.WHITE);
            if (pixel != bitmap.getPixel(x - 1, 20)) changes++;
        }
        // bars and spaces alternate: more than the start and stop patterns alone give
        assertEquals(true, changes > 20);
    }
}
