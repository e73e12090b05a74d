// Stand-in for the maker's library view StrokedTextView: a TextView drawing an outline
// (stroke width in dp, stroke colour) under its text, in the library's font if loaded.
package com.galvivik.lib.views;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.galvivik.lib.GalvivikLib;

public class StrokedTextView extends TextView {
    private float strokeWidth;
    private int strokeColor = 0xFF000000;
    private boolean drawingStroke;

    public StrokedTextView(Context context) {
        super(context);
        useFont();
    }

    public StrokedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        useFont();
    }

    public StrokedTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        useFont();
    }

    private void useFont() {
        Typeface font = GalvivikLib.getFont();
        if (font != null) {
            setTypeface(font);
        }
    }

    /** Outline width in dp. */
    public void setStrokeWidth(float width) {
        strokeWidth = width;
        invalidate();
    }

    public void setStrokeColor(int color) {
        strokeColor = color;
        invalidate();
    }

    @Override
    public void invalidate() {
        // Swapping the text colour while drawing must not ask for another draw.
        if (!drawingStroke) {
            super.invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (strokeWidth <= 0) {
            super.onDraw(canvas);
            return;
        }
        Paint paint = getPaint();
        ColorStateList textColors = getTextColors();
        drawingStroke = true;
        try {
            setTextColor(strokeColor);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(strokeWidth * getResources().getDisplayMetrics().density);
            super.onDraw(canvas);
            paint.setStyle(Paint.Style.FILL);
            paint.setStrokeWidth(0);
            setTextColor(textColors);
            super.onDraw(canvas);
        } finally {
            drawingStroke = false;
        }
    }
}
