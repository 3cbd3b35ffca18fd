/*
 * Draws ScannerOverlayView into a 400x400 bitmap with Robolectric's native graphics and reads
 * single pixels to check the dimmed surround, the clear window and the corner marks.
 */
package solmevia.comandaeletronica;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import solmevia.comandaeletronica.ui.components.ScannerOverlayView;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScannerOverlayViewTest {

    /** A 400x400 view at density 1: dark around a clear 260x180 window at (70, 110), blue corners. */
    @Test
    public void desenhaAJanelaEscuraComCantos() {
        ScannerOverlayView overlay = new ScannerOverlayView(RuntimeEnvironment.getApplication());
        overlay.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        overlay.layout(0, 0, 400, 400);
        // The animation is stopped before drawing, so the pixels checked come from a still frame.
        overlay.stopAnimation();

        Bitmap imagem = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
        overlay.draw(new Canvas(imagem));

        assertEquals(Color.argb(160, 0, 0, 0), imagem.getPixel(10, 10));
        // The window spans x 70 to 330 and y 110 to 290 (70 + 260, 110 + 180), so (200, 250) falls
        // inside it and (10, 10) outside.
        assertEquals(Color.TRANSPARENT, imagem.getPixel(200, 250));
        // (70, 120) sits on the window's left edge just below its top-left corner, and (320, 290)
        // on its bottom edge just left of the bottom-right corner.
        assertEquals(Color.parseColor("#0277BD"), imagem.getPixel(70, 120));
        assertEquals(Color.parseColor("#0277BD"), imagem.getPixel(320, 290));
    }
}
