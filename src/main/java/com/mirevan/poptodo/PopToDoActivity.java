package com.mirevan.poptodo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.mirevan.intro.ScopedActivity;
import com.mirevan.sqlite.DatabaseHelper;
import com.mirevan.utils.Utils;

/**
 * The launcher and main screen.
 */
public class PopToDoActivity extends BaseActivity {

	/** This activity while it lives, so dialogs elsewhere can refresh it. */
	public static Activity PopActivity;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pop_todo_activity);
		PopActivity = this;
		if (!Utils.pref.getBoolean("scopedStorage", false)) { startActivity(new Intent(this, ScopedActivity.class)); finish(); return; }
		if (!Utils.pref.getBoolean("isIntro", false)) startActivity(new Intent(this, IntroActivity.class));
	}

	/** Makes the app read the database again after it was restored over its file. */
	public void RestoreUpdateViews() {
		Utils.db.close();
		Utils.db = new DatabaseHelper(getApplicationContext());
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (PopActivity == this) PopActivity = null;
	}
}
