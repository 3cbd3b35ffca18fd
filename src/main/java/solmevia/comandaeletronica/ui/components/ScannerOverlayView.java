/*
 * Draws a scanner-style overlay. The whole view is dimmed, a centered rounded window is cleared to
 * transparent, and inside it a gradient line sweeps from top to bottom with a faint glow band and
 * blue corner brackets. onSizeChanged works out the window rectangle and the size-dependent
 * shaders, then restarts the animator. Each animator frame stores scanLineY and invalidates, and
 * onDraw reads that value. startAnimation cancels any running animator first, so calling it again
 * replaces the sweep rather than adding a second one.
 */
package solmevia.comandaeletronica.ui.components;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

/**
 * Overlay de scanner:
 * - Fundo escuro com janela transparente
 * - Cantos azuis arredondados
 * - Linha de scan azul gradiente em movimento com rastro luminoso
 */
public class ScannerOverlayView extends View {

    // Tamanho da janela como % da tela
    private static final float WINDOW_WIDTH_RATIO  = 0.65f;
    /**
     * Window size as a share of the view, e.g. a 1080x1920 view gives a 702x864 window at left
     * 189, top 528.
     */
    private static final float WINDOW_HEIGHT_RATIO = 0.45f;

    // Dimensões em dp
    private static final float CORNER_LENGTH_DP = 20f;
    /**
     * These are dp values; dp() multiplies them by density, so at density 2 a corner arm is 40 px
     * long and 6 px thick.
     */
    private static final float CORNER_STROKE_DP = 3f;
    private static final float LINE_STROKE_DP   = 2.5f;
    private static final float GLOW_HEIGHT_DP   = 36f;

    /**
     * One full sweep from window top to bottom takes this long, then it jumps back to the top.
     */
    private static final int SCAN_DURATION_MS = 1800;

    private final Paint overlayPaint = new Paint();
    private final Paint windowPaint  = new Paint();
    private final Paint cornerPaint  = new Paint();
    private final Paint linePaint    = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint glowPaint    = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final RectF windowRect = new RectF();
    /**
     * Holds the current sweep; startAnimation replaces it and stopAnimation sets it to null.
     */
    private ValueAnimator animator;
    /**
     * Pixel y of the top edge of the scan line; it stays 0 until the first animator update.
     */
    private float scanLineY = 0f;
    private float density;

    public ScannerOverlayView(Context context) {
        super(context);
        init(context);
    }

    public ScannerOverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        // density must be set before any dp() call below, or every stroke width would come out as
        // 0.
        density = context.getResources().getDisplayMetrics().density;

        // Overlay escuro ao redor da janela
        overlayPaint.setColor(Color.argb(160, 0, 0, 0));
        overlayPaint.setAntiAlias(true);

        // Borracha para cortar a janela transparente
        windowPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        windowPaint.setAntiAlias(true);

        // Cantos azuis
        cornerPaint.setColor(Color.parseColor("#0277BD"));
        cornerPaint.setStyle(Paint.Style.STROKE);
        cornerPaint.setStrokeWidth(dp(CORNER_STROKE_DP));
        cornerPaint.setStrokeCap(Paint.Cap.ROUND);
        cornerPaint.setAntiAlias(true);

        // Linha de scan (Shader aplicado no onSizeChanged)
        linePaint.setStyle(Paint.Style.FILL);
        linePaint.setStrokeWidth(dp(LINE_STROKE_DP));

        // Glow (Shader aplicado no onSizeChanged)
        glowPaint.setStyle(Paint.Style.FILL);

        // Necessário para PorterDuffXfermode funcionar em Views customizadas
        setLayerType(LAYER_TYPE_SOFTWARE, null);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldW, int oldH) {
        super.onSizeChanged(w, h, oldW, oldH);

        float windowW = w * WINDOW_WIDTH_RATIO;
        float windowH = h * WINDOW_HEIGHT_RATIO;
        float left    = (w - windowW) / 2f;
        float top     = (h - windowH) / 2f;
        // The window is centered: equal margins left and right, and equal margins top and bottom.
        windowRect.set(left, top, left + windowW, top + windowH);

        // Gradiente da linha de scan: transparente → azul → transparente
        linePaint.setShader(new LinearGradient(
                windowRect.left, 0,
                windowRect.right, 0,
                new int[]{
                        Color.TRANSPARENT,
                        Color.parseColor("#0447A1"),
                        Color.parseColor("#0447A1"),
                        Color.TRANSPARENT
                },
                new float[]{0f, 0.20f, 0.80f, 1f},
                Shader.TileMode.CLAMP
        ));

        // Gradiente do glow: azul semitransparente → transparente
        glowPaint.setShader(new LinearGradient(
                0, 0,
                0, dp(GLOW_HEIGHT_DP),
                Color.parseColor("#220447A1"),
                Color.TRANSPARENT,
                Shader.TileMode.CLAMP
        ));

        // The line shader spans the window width and fades out at both ends, solid over the middle
        // 60%. The glow shader runs from local y 0 to GLOW_HEIGHT, so both depend on the size.
        // Restarting here makes the sweep use the new window top and bottom.
        startAnimation();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The dim layer covers the full view; the CLEAR paint then removes it only inside
        // windowRect.
        int w = getWidth();
        int h = getHeight();

        // 1. Overlay escuro
        canvas.drawRect(0, 0, w, h, overlayPaint);

        // 2. Janela transparente (CLEAR)
        canvas.drawRoundRect(windowRect, dp(4), dp(4), windowPaint);

        // 3. Rastro / glow acima da linha (clipado dentro da janela)
        float glowTop = Math.max(scanLineY - dp(GLOW_HEIGHT_DP), windowRect.top);
        canvas.save();
        canvas.clipRect(windowRect);
        canvas.translate(windowRect.left, glowTop);
        canvas.drawRect(0, 0, windowRect.width(), dp(GLOW_HEIGHT_DP), glowPaint);
        // Restore drops the clip and the translation, so the line and corners draw in view
        // coordinates.
        canvas.restore();

        // 4. Linha de scan
        canvas.drawRect(windowRect.left, scanLineY,
                windowRect.right, scanLineY + dp(LINE_STROKE_DP), linePaint);

        // 5. Cantos azuis
        drawCorners(canvas);
    }

    /**
     * Each corner is two arms of length c that meet at a window corner; the round caps soften the
     * joint.
     */
    private void drawCorners(Canvas canvas) {
        float l = windowRect.left;
        float t = windowRect.top;
        float r = windowRect.right;
        float b = windowRect.bottom;
        float c = dp(CORNER_LENGTH_DP);

        // Canto superior-esquerdo
        canvas.drawLine(l, t + c, l, t, cornerPaint);
        canvas.drawLine(l, t, l + c, t, cornerPaint);

        // Canto superior-direito
        canvas.drawLine(r - c, t, r, t, cornerPaint);
        canvas.drawLine(r, t, r, t + c, cornerPaint);

        // Canto inferior-esquerdo
        canvas.drawLine(l, b - c, l, b, cornerPaint);
        canvas.drawLine(l, b, l + c, b, cornerPaint);

        // Canto inferior-direito
        canvas.drawLine(r - c, b, r, b, cornerPaint);
        canvas.drawLine(r, b, r, b - c, cornerPaint);
    }

    public void startAnimation() {
        // Cancelling first keeps repeated size changes from stacking several animators that all
        // write scanLineY.
        stopAnimation();
        // The sweep range is captured now; if windowRect changes later, only the next
        // startAnimation picks up the new bounds.
        animator = ValueAnimator.ofFloat(windowRect.top, windowRect.bottom);
        animator.setDuration(SCAN_DURATION_MS);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setRepeatMode(ValueAnimator.RESTART);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(anim -> {
            scanLineY = (float) anim.getAnimatedValue();
            // Each update triggers onDraw with the new line position.
            invalidate();
        });
        animator.start();
    }

    public void stopAnimation() {
        if (animator != null) {
            // Cancel stops further updates; clearing the field makes a second stopAnimation call
            // do nothing.
            animator.cancel();
            animator = null;
        }
    }

    /**
     * Converts dp to pixels with the density read in init.
     */
    private float dp(float value) {
        return value * density;
    }
}
