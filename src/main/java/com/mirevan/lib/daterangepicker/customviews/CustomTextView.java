/*
 * Text view that routes every constructor through initViews, which does nothing in the layout
 * editor and otherwise calls setFonts, whose body is empty.
 */
package com.mirevan.lib.daterangepicker.customviews;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class CustomTextView extends AppCompatTextView {

    public CustomTextView(Context context) {
        super(context);
        initViews(context, null, 0);
    }

    public CustomTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context, attrs, 0);

    }

    public CustomTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context, attrs, defStyleAttr);
    }

    private void initViews(Context context, AttributeSet attrs, int defStyleAttr) {
        // isInEditMode is true in layout previews, so setFonts is skipped there.
        if (isInEditMode()) return;
        setFonts(attrs, defStyleAttr);
    }

    private void setFonts(AttributeSet attrs, int defStyleAttr) {

    }

}
