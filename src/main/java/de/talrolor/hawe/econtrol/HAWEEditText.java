/*
 * Provides an EditText that moves the cursor on every draw, either to the end of the text or to a
 * point just before a trailing unit suffix whose text is held in the public unit field. Negative
 * positions are ignored, so short text leaves the selection unchanged.
 */
package de.talrolor.hawe.econtrol;

import android.content.Context;
import android.graphics.Canvas;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;

public class HAWEEditText extends AppCompatEditText {

    public String unit = "";
    public boolean setToEnd = false;

    public HAWEEditText(Context context) {
        super(context);
    }

    public HAWEEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HAWEEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setSelection(int start, int stop) {
        super.setSelection(start,stop);

    }
    @Override
    public void setSelection(int index) {
        // Drops negative indexes, such as those onDraw computes when the text is shorter than the
        // unit plus one.
        if (index >= 0) {
            super.setSelection(index);
        }
    }
    @Override
    protected void onDraw(Canvas canvas) {
        // For the text "12 bar" (length 6) with unit "bar" (length 3), index is 6 - 3 - 1 = 2,
        // which places the cursor after "12" and before the space.
        int index = this.getText().length() - unit.length() - 1;
        if (setToEnd) index = this.getText().length();
        setSelection(index);
        super.onDraw(canvas);
    }
}
