/*
 * A text view, centred on both axes, that starts with the gallery_error string, so layouts need
 * not set the text.
 */
package com.mirevan.lib.errorview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;

import androidx.appcompat.widget.AppCompatTextView;

import com.mirevan.poptodo.R;

/**
 * Tells that the images could not be read.
 */
public class ErrorView extends AppCompatTextView {

	public ErrorView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setGravity(Gravity.CENTER);
		setText(R.string.gallery_error);
	}
}
