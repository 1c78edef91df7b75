/*
 * Keeps the texts and the two click listeners given to the constructor and applies them to the
 * custom_dialog layout when the dialog is first created; nothing here dismisses it.
 */
package com.mirevan.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.mirevan.poptodo.R;

/**
 * A small dialog with a title, a message and two buttons; each button's listener closes it itself.
 */
public class CustomDialog extends Dialog {

	private final String title, message, leftText, rightText;
	private final View.OnClickListener leftListener, rightListener;

	public CustomDialog(Context context, String title, String message, String leftText, String rightText,
			View.OnClickListener leftListener, View.OnClickListener rightListener) {
		super(context);
		this.title = title;
		this.message = message;
		this.leftText = leftText;
		this.rightText = rightText;
		this.leftListener = leftListener;
		this.rightListener = rightListener;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, so the title bar is removed
		// first and the layout's own title view takes its place.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.custom_dialog);
		((TextView) findViewById(R.id.custom_dialog_title)).setText(title);
		((TextView) findViewById(R.id.custom_dialog_message)).setText(message);
		Button left = findViewById(R.id.custom_dialog_left);
		left.setText(leftText);
		// The caller's listener is set as it is, so a null listener leaves the button doing
		// nothing on tap.
		left.setOnClickListener(leftListener);
		Button right = findViewById(R.id.custom_dialog_right);
		right.setText(rightText);
		right.setOnClickListener(rightListener);
	}
}
