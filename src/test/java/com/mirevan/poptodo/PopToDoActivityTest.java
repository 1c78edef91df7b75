/*
 * Checks that once the scopedStorage and isIntro prefs are saved, the launcher stays open and
 * stores itself in the static PopToDoActivity.PopActivity field.
 */
package com.mirevan.poptodo;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import com.mirevan.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PopToDoActivityTest {

	@Test
	public void launcherOpensAndSetsPopActivity() {
		// past the scoped storage move and the intro
		Utils.savePrefs("scopedStorage", true);
		Utils.savePrefs("isIntro", true);
		PopToDoActivity activity = Robolectric.setupActivity(PopToDoActivity.class);
		// assertSame checks identity, so the field must hold this very instance.
		assertSame(activity, PopToDoActivity.PopActivity);
		assertFalse(activity.isFinishing());
	}
}
