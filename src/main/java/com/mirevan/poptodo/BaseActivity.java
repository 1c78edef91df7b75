/*
 * Base activity that applies the app's theme, navigation bar color and dark photo setting from
 * Utils on each creation.
 */
package com.mirevan.poptodo;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.mirevan.utils.Utils;

public class BaseActivity extends AppCompatActivity {

	public void applyTheme() {
		Utils.applyTheme();
		Utils.darkThemeNavigationBarColor(this);
		Utils.setDarkPhoto(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Runs before super.onCreate so the theme is in place before the activity builds its
		// state.
		applyTheme();
		super.onCreate(savedInstanceState);
	}
}
