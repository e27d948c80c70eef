package com.pridavex.pridavex;

import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.TypefaceSpan;

// fragment tekstu rysowany i mierzony podana czcionka (ikona Font Awesome, podpis Metropolis)
public class CustomTypefaceSpan extends TypefaceSpan {

    private final Typeface tf;

    /**
     * family only goes to the superclass; drawing and measuring use tf.
     */
    public CustomTypefaceSpan(String family, Typeface tf) {
        super(family);
        this.tf = tf;
    }

    /**
     * Draw and measure set the same typeface, so laid-out widths match what is drawn.
     */
    @Override
    public void updateDrawState(TextPaint paint) {
        paint.setTypeface(tf);
    }

    @Override
    public void updateMeasureState(TextPaint paint) {
        paint.setTypeface(tf);
    }
}
