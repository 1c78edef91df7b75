/*
 * Dialog in the NotchFullScreenDialog style that shows the scoped_info_dialog layout and dismisses
 * itself when its info_OK button is tapped.
 */
package com.mirevan.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.mirevan.poptodo.R;

public class InfoScopedStorageDialog extends Dialog {

	private Context context;

	public InfoScopedStorageDialog(Context context) {
		super(context, R.style.NotchFullScreenDialog);
		this.context = context;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.scoped_info_dialog);
		// The listener can only be attached after setContentView, because findViewById finds
		// nothing before the layout is inflated.
		findViewById(R.id.info_OK).setOnClickListener(v -> dismiss());
	}

}
