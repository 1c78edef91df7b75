package com.mirevan.poptodo;

import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PopToDoActivityTest {

	@Test
	public void launcherOpensAndSetsPopActivity() {
		PopToDoActivity activity = Robolectric.setupActivity(PopToDoActivity.class);
		assertSame(activity, PopToDoActivity.PopActivity);
	}
}
