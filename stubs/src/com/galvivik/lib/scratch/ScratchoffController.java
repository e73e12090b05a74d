// Stand-in for the maker's library class ScratchoffController: touches on the cover view erase
// it to show the picture behind, and the scratched fraction (0..1) is reported to a listener.
package com.galvivik.lib.scratch;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

public class ScratchoffController {
    public interface IPercentageScrached {
        void OnPercentageUpdated(double p);
    }

    private static final int CELL = 4; // px side of one counting cell

    private final Paint clearPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float radius;
    private IPercentageScrached listener;
    private View view;
    private boolean enabled = true;
    private int coverColor = Color.GRAY;
    private Bitmap cover;
    private Canvas coverCanvas;
    private boolean[] cells;
    private int cols;
    private int rows;
    private int scratched;
    private double lastReported;
    private boolean hasLast;
    private float lastX;
    private float lastY;

    public ScratchoffController(Context context) {
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
    }

    public ScratchoffController setTouchRadiusDip(Context context, int dip) {
        radius = dip * context.getResources().getDisplayMetrics().density;
        return this;
    }

    public ScratchoffController setIPercentageScrached(IPercentageScrached listener) {
        this.listener = listener;
        return this;
    }

    public ScratchoffController attach(View scratchView, View behindView) {
        view = scratchView;
        scratchView.setOnTouchListener((v, event) -> onTouch(event));
        return this;
    }

    public void setEnable(boolean enable) {
        enabled = enable;
    }

    public void reset() {
        cover = null;
        cells = null;
        scratched = 0;
        lastReported = 0;
        hasLast = false;
        if (view != null) {
            buildCover();
        }
        enabled = true;
        if (listener != null) {
            // Reported after the caller's current step, as a touch's change is.
            new Handler(Looper.getMainLooper()).post(() -> listener.OnPercentageUpdated(0));
        }
    }

    private boolean onTouch(MotionEvent event) {
        if (!enabled) {
            return false;
        }
        if (cover == null && !buildCover()) {
            return false;
        }
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                scratchAt(x, y);
                break;
            case MotionEvent.ACTION_MOVE:
                if (hasLast) {
                    // Fill between the previous and this point so a drag erases a stroke.
                    float dx = x - lastX;
                    float dy = y - lastY;
                    int steps = (int) Math.ceil(Math.hypot(dx, dy) / Math.max(1f, radius / 2));
                    for (int i = 1; i <= steps; i++) {
                        scratchAt(lastX + dx * i / steps, lastY + dy * i / steps);
                    }
                } else {
                    scratchAt(x, y);
                }
                break;
            default:
                hasLast = false;
                return true;
        }
        hasLast = true;
        lastX = x;
        lastY = y;
        view.invalidate();
        double fraction = (double) scratched / cells.length;
        if (fraction != lastReported) {
            lastReported = fraction;
            if (listener != null) {
                listener.OnPercentageUpdated(fraction);
            }
        }
        return true;
    }

    /** Builds a full cover of the view's size and colour; false while the size is unknown. */
    private boolean buildCover() {
        int w = view.getWidth();
        int h = view.getHeight();
        Drawable bg = view.getBackground();
        if (bg instanceof ColorDrawable) {
            coverColor = ((ColorDrawable) bg).getColor();
        }
        if (w <= 0 || h <= 0) {
            return false;
        }
        cover = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        coverCanvas = new Canvas(cover);
        coverCanvas.drawColor(coverColor);
        cols = (w + CELL - 1) / CELL;
        rows = (h + CELL - 1) / CELL;
        cells = new boolean[cols * rows];
        scratched = 0;
        view.setBackground(new BitmapDrawable(view.getResources(), cover));
        return true;
    }

    private void scratchAt(float x, float y) {
        coverCanvas.drawCircle(x, y, radius, clearPaint);
        int c0 = Math.max(0, (int) ((x - radius) / CELL));
        int c1 = Math.min(cols - 1, (int) ((x + radius) / CELL));
        int r0 = Math.max(0, (int) ((y - radius) / CELL));
        int r1 = Math.min(rows - 1, (int) ((y + radius) / CELL));
        float r2 = radius * radius;
        for (int r = r0; r <= r1; r++) {
            for (int c = c0; c <= c1; c++) {
                float cx = c * CELL + CELL / 2f - x;
                float cy = r * CELL + CELL / 2f - y;
                int i = r * cols + c;
                if (!cells[i] && cx * cx + cy * cy <= r2) {
                    cells[i] = true;
                    scratched++;
                }
            }
        }
    }
}
