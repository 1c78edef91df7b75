package com.mirevan.permission;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Window;
import android.widget.TextView;

import com.mirevan.poptodo.R;

/**
 * Tells why a permission is needed. state picks the message: 0 storage denied once, 1 storage
 * denied for good (settings), 2 both denied once, 3 storage denied once, 4 accounts denied once,
 * 5 both denied for good (settings). isDone() is true once the user confirmed.
 */
public class PermissionDialog extends Dialog {

	private final int state;
	private boolean done;

	public PermissionDialog(Context context, int state) {
		super(context);
		this.state = state;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.permission_dialog);
		TextView message = findViewById(R.id.permission_message);
		message.setText(getContext().getResources().getStringArray(R.array.permission_messages)[state]);
		findViewById(R.id.permission_ok).setOnClickListener(v -> {
			done = true;
			dismiss();
		});
	}

	public boolean isDone() {
		return done;
	}
}
